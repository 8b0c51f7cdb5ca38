package com.dordalio.heniolala;

/**
 * Hands a stream's loaded {@link ShoutcastMetadata} on to the owner activity, and
 * keeps the stream's URL after a failed load with error code -3 or -1.
 */
final class TrackInfoMetadataCallback implements ShoutcastInfoTask.Listener
{
	final Audio603301 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio603301 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String responseHtml, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream's URL, which hasNewHtml compares. Other errors
		// are ignored.
		if (errorCode == ShoutcastInfoTask.BAD_STATUS_LINE || errorCode == ShoutcastInfoTask.NO_STATUS_LINE)
			owner.lastBadHtml = item.uri;
	}
}
