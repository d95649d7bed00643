/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.widget.Toast;

final class Audio555501_TrackInfoError
	implements Runnable
{

	Audio555501_TrackInfoError(Audio600211 audio555501)
	{
		this.outer = audio555501;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio600211 outer;
}
