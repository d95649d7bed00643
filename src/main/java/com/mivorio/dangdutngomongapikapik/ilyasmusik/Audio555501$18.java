package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501$18
	implements Runnable
{

	Audio555501$18(Audio555501 audio555501, AudioItem audioitem)
	{
		this.outer = audio555501;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Used when no lookup is possible: the dialog shows only the item's own title and
		// description.
		this.outer.removeDialog(3);
		Audio555501.endTrackInfoLookup(this.outer);
		// Views are reset here before the fields are filled, while the callback resets them after.
		Audio555501.resetTrackInfoViews(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio555501.applyTrackInfo(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}

	final Audio555501 outer;
	final AudioItem item;
}
