package com.dordalio.heniolala;

final class TrackMetadataCallback implements ShoutcastInfoTask.Listener {
    TrackMetadataCallback(Audio603290 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 (the page holds no usable status line) keep the stream's URL
        // in lastBadHtml, the URL that isNewHtml tests. All other codes are ignored.
        if (responseCode == ShoutcastInfoTask.BAD_STATUS_LINE
         || responseCode == ShoutcastInfoTask.NO_STATUS_LINE) {
            owner.lastBadHtml = track.uri;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        // Every result, whatever its outcome, is passed on to showTrackInfo.
        owner.showTrackInfo(track, result);
    }

    private final Audio603290 owner;
    final AudioItem track;
}
