/*
 * Shows track details for one AudioItem on the given Audio603356. It clears the pending info task
 * and item, fills the title and description from the item and blanks the other fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.dordalio.heniolala;

final class ShowTrackInfoTask implements Runnable {
	final Audio603356 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio603356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
