/*
 * Shows dialog 2 for item using only its own title and description. Artist, album, year and the
 * stream text are blanked.
 */
package com.dordalio.heniolala;

final class Audio603330_TrackInfoFallbackRunnable implements Runnable {
    final Audio603330 owner;
    final AudioItem item;

    Audio603330_TrackInfoFallbackRunnable(final Audio603330 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The pending task and item are cleared first, so the owner holds no request while the
        // dialog is open.
        this.owner.pendingTask = null; this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The scroll position goes back to 0 so that the dialog opens at the top of the new text.
        this.owner.trackInfoScrollY = 0;
        // The fields are assigned before dialog 2 is shown, so it reads them.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
