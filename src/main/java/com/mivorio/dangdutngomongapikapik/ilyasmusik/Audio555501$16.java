package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501$16
	implements MusicStreamMetadata.ResultCallback
{

	Audio555501$16(Audio555501 audio555501, AudioItem audioitem)
	{
		this.outer = audio555501;
		this.item = audioitem;
	}

	@Override
	public final void onStats(StreamStats streamstats)
	{
		Audio555501.onStreamStats(this.outer, item, streamstats);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only the codes -1 and -3 save their message; other status codes are ignored.
		if (-1 == i || -3 == i)
			this.outer.streamStatusMessage = s;
	}

	final Audio555501 outer;
	final AudioItem item;
}
