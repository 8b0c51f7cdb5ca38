package com.dordalio.heniolala;

/**
 * Receives the {@link TrackInfo} and copies its fields into the activity's
 * track-info members (guarding against a null argument), then shows the
 * track-info dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio603301 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio603301 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Progress dialog 3 is removed before the track-info dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank instead of failing.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		// showDialog runs onPrepareDialog(2), which refreshes the view from the fields.
		owner.showDialog(2);
	}
}
