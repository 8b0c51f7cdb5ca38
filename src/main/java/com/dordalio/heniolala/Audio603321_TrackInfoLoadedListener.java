package com.dordalio.heniolala;

final class Audio603321_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio603321 outer;
	final AudioItem item;
	Audio603321_TrackInfoLoadedListener(Audio603321 audio,AudioItem audioItem) {
		outer=audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
        outer.infoTask = null; outer.pendingItem = null;

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
