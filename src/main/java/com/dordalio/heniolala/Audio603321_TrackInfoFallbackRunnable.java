package com.dordalio.heniolala;

final class Audio603321_TrackInfoFallbackRunnable implements Runnable {
	final Audio603321 outer;
	final AudioItem item;
	Audio603321_TrackInfoFallbackRunnable(Audio603321 audio,AudioItem audioItem) {
		outer=audio;
		item = audioItem;
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    outer.infoTask = null; outer.pendingItem = null;

	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;

	    outer.trackInfoScrollY = 0;

	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}

}
