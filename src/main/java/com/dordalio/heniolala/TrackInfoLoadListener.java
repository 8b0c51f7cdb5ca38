/*
 * Callback that stores a TrackInfo result's artist, album and year on an Audio603342, takes the
 * title and description from the AudioItem, clears the pending task and item, and shows dialog 2.
 */
package com.dordalio.heniolala;

final class TrackInfoLoadListener
  implements TrackInfoListener
{
  final Audio603342 audio;
  final AudioItem item;

  TrackInfoLoadListener(Audio603342 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings
    // instead of left over from a previous track.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.infoScrollY = 0;
    this.audio.showDialog(2);
  }
}
