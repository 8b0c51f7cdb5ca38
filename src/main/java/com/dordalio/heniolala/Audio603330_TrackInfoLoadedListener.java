/*
 * Fills the owner's track fields from item and the tags that were read, then opens dialog 2.
 */
package com.dordalio.heniolala;

final class Audio603330_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio603330 owner;
    final AudioItem item;

    Audio603330_TrackInfoLoadedListener(final Audio603330 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // The finished request is dropped before any field changes.
        this.owner.pendingTask = null; this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        // With no tags, the three tag fields are blanked so values from an earlier track never
        // show.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The stream text is blank in both branches, since file tags carry none.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The scroll position goes back to 0 so that the new text is shown from its top.
        this.owner.trackInfoScrollY = 0;
        // All fields are set before showDialog so dialog 2 shows this item.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
