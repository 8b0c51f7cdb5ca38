/*
 * Fills the owner's track-info fields from item and the tags that were read, then opens dialog 2.
 * When trackInfo is null, artist, album and year are blanked so that nothing from an earlier track
 * shows.
 */
package com.dordalio.heniolala;

final class Audio603321_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio603321 owner;
	final AudioItem item;
	Audio603321_TrackInfoLoadedListener(Audio603321 audio,AudioItem audioItem) {
		owner=audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
        // The finished request is dropped before anything is shown.
        owner.infoTask = null; owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream text is blank in both branches, since file tags carry none.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		// The flag and every field are set before showDialog, so dialog 2 is built from this item.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
