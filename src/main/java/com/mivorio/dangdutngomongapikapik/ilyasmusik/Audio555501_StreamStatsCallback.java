package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501_StreamStatsCallback
	implements StreamMetadataTask.ResultCallback
{

	Audio555501_StreamStatsCallback(Audio600211 audio555501, AudioItem audioitem)
	{
		this.outer = audio555501;
		this.item = audioitem;
	}

	@Override
	public final void onResult(StreamStats streamstats)
	{
		Audio600211.onStreamStats(this.outer, item, streamstats);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the codes -1 and -3 save their message; other status codes are ignored.
		if (-1 == i || -3 == i)
			this.outer.lastHtml = s;
	}

	final Audio600211 outer;
	final AudioItem item;
}
