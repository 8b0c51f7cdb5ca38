package com.dordalio.heniolala;

/**
 * Hands a loaded {@link LoadResult} on to the owner activity, and keeps the
 * response text of a failed load with error code -3 or -1.
 */
final class TrackInfoMetadataCallback implements MetadataLoader.MetadataCallback
{
	final Audio603301 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio603301 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String responseHtml, int errorCode)
	{
		// Only error codes -3 and -1 keep the response text. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = responseHtml;
	}
}
