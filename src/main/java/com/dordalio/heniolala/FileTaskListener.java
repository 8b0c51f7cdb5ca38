/*
 * Takes the tags read for an item and copies them into Audio603356's track-info fields, resets
 * that screen's task and pending state, and then shows its dialog.
 */
package com.dordalio.heniolala;

final class FileTaskListener implements TrackInfoListener {
	final Audio603356 audio;
	final AudioItem item;
	
	FileTaskListener(Audio603356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
    	audio.removeDialog(3);
    	// The finished task is no longer referenced, so another lookup can be started.
    	audio.infoTask = null;
    	// The title always comes from the item, not from the tags.
    	audio.trackInfoTitle = item.title;
    	// A null trackInfo still opens the dialog, with artist, album and year blanked instead of
    	// kept from the previous track.
    	if (trackInfo != null) {
    		audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
		// Always blanked here, and the description always comes from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The info is shown from the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		// The fields are filled in before showDialog, so the dialog opens with this item's data.
		audio.showDialog(2);
	}
}
