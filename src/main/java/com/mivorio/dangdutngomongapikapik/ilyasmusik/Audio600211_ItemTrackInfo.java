/*
 * Shows the track info dialog (2) for an item, using only its title and description and clearing
 * the artist, album, year and shoutcast fields, after closing dialog 3.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio600211_ItemTrackInfo
  implements Runnable
{
  final Audio600211 audio;
  final AudioItem item;

  Audio600211_ItemTrackInfo(Audio600211 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the lookup is ended and the fields are filled.
    this.audio.removeDialog(3);

    // Same steps as the details callback, except resetTrackInfoViews runs before the fields are set.
    Audio600211.endTrackInfoLookup(this.audio);
    Audio600211.resetTrackInfoViews(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio600211.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
