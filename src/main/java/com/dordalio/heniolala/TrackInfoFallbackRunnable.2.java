package com.dordalio.heniolala;

/**
 * Dismisses the progress dialog and shows the track info with only the
 * item's title and description filled in and the other fields blank.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio603301 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio603301 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio603301.resetTrackInfo(owner);
		// The view is refreshed here before the fields are filled in, unlike in
		// TrackInfoReadyListener.
		Audio603301.refreshTrackInfoView(owner);

		owner.trackInfoTitle = item.title;
		// Only the item's title and description are known on this path, so the other fields are
		// blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio603301.applyTrackInfoFields(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
