/*
 * A Runnable that replaces dialog 3 with dialog 2, showing track info taken only from the item's
 * title and description, with the artist, album, year and shoutcast fields cleared.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501_ItemTrackInfo
	implements Runnable
{

	Audio555501_ItemTrackInfo(Audio600211 audio555501, AudioItem item)
	{
		this.outer = audio555501;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio600211.endTrackInfoLookup(this.outer);
		// Views are reset before the fields change here; the track-details path resets them after
		// setting showingTrackInfo.
		Audio600211.resetTrackInfoViews(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio600211.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final Audio600211 outer;
	final AudioItem item;
}
