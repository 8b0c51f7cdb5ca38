package com.dordalio.heniolala;

final class Audio603321$17 implements MetadataListener {
	final Audio603321 outer;
	final AudioItem item;
	Audio603321$17(Audio603321 audio,AudioItem audioItem) {
		outer=audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
        Audio603321.access$5300(outer);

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

		Audio603321.access$5100(outer);

		outer.showingTrackInfo = true;
        Audio603321.access$5500(outer);
		outer.showDialog(2);
	}

}
