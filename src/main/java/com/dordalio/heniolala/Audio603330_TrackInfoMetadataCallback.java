/*
 * Passes a ShoutcastInfoTask result to an Audio603330 screen, together with the item it was
 * requested for.
 */
package com.dordalio.heniolala;

final class Audio603330_TrackInfoMetadataCallback implements ShoutcastInfoTask.Listener {
    final Audio603330 owner;

    final AudioItem item;

    Audio603330_TrackInfoMetadataCallback(final Audio603330 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        // The result is passed to the owner activity together with the item it was requested for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String msg, final int code) {
        // Only codes -3 and -1 keep the message. Every other error code is ignored.
        if (code == ShoutcastInfoTask.BAD_STATUS_LINE || code == ShoutcastInfoTask.NO_STATUS_LINE) {
            // Each such error overwrites the previous message.
            this.owner.lastBadHtml = msg;
        }
    }
}
