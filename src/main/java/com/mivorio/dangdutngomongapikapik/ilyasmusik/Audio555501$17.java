package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501$17
	implements TrackDetailsCallback
{

	Audio555501$17(Audio555501 audio555501, AudioItem audioitem)
	{
		this.outer = audio555501;
		this.item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		// Closes dialog 3 before dialog 2 shows the details.
		this.outer.removeDialog(3);
		Audio555501.endTrackInfoLookup(this.outer);
		this.outer.infoTitle = this.item.title;
		if (trackdetails != null)
		{
			this.outer.infoArtist = trackdetails.artist;
			this.outer.infoAlbum = trackdetails.album;
			this.outer.infoYear = trackdetails.year;
		} else
		{
			// Fields are cleared when no details came back, so values from an earlier track are
			// not shown.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio555501.applyTrackInfo(this.outer);
		// Set only after applyTrackInfo has filled the fields, so dialog 2 reads complete data.
		this.outer.trackInfoReady = true;
		Audio555501.resetTrackInfoViews(this.outer);
		this.outer.showDialog(2);
	}

	final Audio555501 outer;
	final AudioItem item;
}
