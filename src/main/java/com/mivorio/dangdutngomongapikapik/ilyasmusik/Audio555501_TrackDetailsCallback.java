/*
 * Fills the outer Audio600211 track info fields from a track details lookup for one item, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501_TrackDetailsCallback
	implements TrackDetailsCallback
{

	Audio555501_TrackDetailsCallback(Audio600211 audio555501, AudioItem item)
	{
		this.outer = audio555501;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		this.outer.removeDialog(3);
		Audio600211.endTrackInfoLookup(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null details result still shows the dialog, with artist, album and year left blank.
		if (details != null)
		{
			this.outer.trackInfoArtist = details.artist;
			this.outer.trackInfoAlbum = details.album;
			this.outer.trackInfoYear = details.year;
		} else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio600211.resetTrackInfoScroll(this.outer);
		// Set only after the fields are filled, so dialog 2 reads complete data.
		this.outer.showingTrackInfo = true;
		// Views are reset only after the fields and flag are set, just before dialog 2 is shown.
		Audio600211.resetTrackInfoViews(this.outer);
		this.outer.showDialog(2);
	}

	final Audio600211 outer;
	final AudioItem item;
}
