/*
 * Passes a ShoutcastInfoTask result to the owner screen for the item captured at construction.
 */
package com.dordalio.heniolala;

final class Audio603321_TrackInfoMetadataCallback implements ShoutcastInfoTask.Listener {
	final Audio603321 owner;
	final AudioItem item;
	Audio603321_TrackInfoMetadataCallback(Audio603321 audio,AudioItem audioItem) {
		owner=audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata result) {
	    // The item captured at construction is passed, not the owner's current item, so a late
	    // result is still matched to its own track.
	    owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorReason) {
		// Only error reasons -3 and -1 store the returned HTML in lastBadHtml. Other errors are
		// ignored.
		if (errorReason == ShoutcastInfoTask.BAD_STATUS_LINE
				|| errorReason == ShoutcastInfoTask.NO_STATUS_LINE) {
			// A later error of either kind replaces the stored HTML.
			owner.lastBadHtml = html;
		}
	}

}
