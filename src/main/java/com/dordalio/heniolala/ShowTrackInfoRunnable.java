/*
 * Fills the track-info fields of an Audio603342 from an AudioItem's own title and description,
 * then swaps dialog 3 for dialog 2.
 */
package com.dordalio.heniolala;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio603342 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio603342 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run() {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.infoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    // This path has no lookup result, so the looked-up fields are blanked rather than left over
    // from an earlier track.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
