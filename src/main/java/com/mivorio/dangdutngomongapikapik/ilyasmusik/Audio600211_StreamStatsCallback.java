/*
 * Passes stream metadata for one item to Audio600211.onStreamStats; on error it keeps the response
 * text for codes -3 and -1 and drops every other error.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio600211_StreamStatsCallback
  implements StreamMetadataTask.ResultCallback
{
  final Audio600211 audio;
  final AudioItem item;

  Audio600211_StreamStatsCallback(Audio600211 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStats result) {
    Audio600211.onStreamStats(this.audio, this.item, result);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only these error codes keep the response text
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }

    // Replaces any earlier stored response.
    this.audio.lastHtml = response;
  }
}
