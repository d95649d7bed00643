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
    // A duration argument of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
