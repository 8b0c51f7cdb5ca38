/*
 * Shows dialog 2 for item using only its title and description. It blanks artist, album, year and
 * the stream text.
 */
package com.dordalio.heniolala;

final class Audio603321_TrackInfoFallbackRunnable implements Runnable {
	final Audio603321 owner;
	final AudioItem item;
	Audio603321_TrackInfoFallbackRunnable(Audio603321 audio,AudioItem audioItem) {
		owner=audio;
		item = audioItem;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    // Both are cleared first, so no request is still pending on the owner by the time dialog 2
	    // opens.
	    owner.infoTask = null; owner.pendingItem = null;

	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;

	    // The scroll position goes back to 0 so that the new text is shown from its top.
	    owner.trackInfoScrollY = 0;

	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}

}
