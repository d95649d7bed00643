/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.widget.Toast;

final class Audio600211_TrackInfoError
  implements Runnable
{
  final Audio600211 audio;

  Audio600211_TrackInfoError(Audio600211 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
