/*
 * Fills Audio600211's track info fields from looked-up details for one item and shows dialog 2,
 * after closing dialog 3 and ending the lookup.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio600211_TrackDetailsCallback
  implements TrackDetailsCallback
{
  final Audio600211 audio;
  final AudioItem item;

  Audio600211_TrackDetailsCallback(Audio600211 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.audio.removeDialog(3);

    Audio600211.endTrackInfoLookup(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Null details give blank artist, album and year, but the dialog still shows the title and
    // description.
    if (details != null) {
      this.audio.trackInfoArtist = details.artist;
      this.audio.trackInfoAlbum = details.album;
      this.audio.trackInfoYear = details.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    Audio600211.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;

    // Runs after the fields and scroll are reset, just before the dialog is shown.
    Audio600211.resetTrackInfoViews(this.audio);
    this.audio.showDialog(2);
  }
}
