/*
 * Sends the result of a stream metadata lookup for one item back to the outer Audio600211
 * instance.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

final class Audio555501_StreamStatsCallback
	implements StreamMetadataTask.ResultCallback
{

	Audio555501_StreamStatsCallback(Audio600211 audio555501, AudioItem item)
	{
		this.outer = audio555501;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats streamStats)
	{
		Audio600211.onStreamStats(this.outer, item, streamStats);
	}

	@Override
	public final void onError(String response, int errorCode)
	{
		// Only error codes -1 and -3 keep the raw response in lastHtml; other errors are ignored.
		if (-1 == errorCode || -3 == errorCode)
			this.outer.lastHtml = response;
	}

	final Audio600211 outer;
	final AudioItem item;
}
