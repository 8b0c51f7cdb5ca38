/*
 * Receives the tags read for one track and shows them in dialog 2. It closes dialog 3 and resets
 * the owner's track-info state. It then fills title and description from the track captured at
 * construction, and artist, album and year from the TrackInfo.
 */
package com.dordalio.heniolala;

final class Audio603312_TrackInfoLoadedListener implements
   TrackInfoListener
{
   final Audio603312 owner;
   final AudioItem track;

   Audio603312_TrackInfoLoadedListener(Audio603312 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   //   ================================================================
   //   Montrer boîte dialogue avec titre, artiste, album, année
   //   et description de la piste dans l'Info
   //   ================================================================
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {

      owner.removeDialog(3);
      owner.resetTrackInfo();
      // The title always comes from the playlist entry, never from the file's tags, even when the
      // tags hold one.
      owner.trackInfoTitle = track.title;
      // With no TrackInfo, artist, album and year are blanked so values from an earlier track
      // never show.
      if (trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // Always blank here, whichever branch ran, so stream text from an earlier Info never carries
      // over to a file's tags.
      owner.trackInfoShoutcast = "";

      owner.trackInfoDescription = track.description;
      // updateTrackInfoViews runs after every field is assigned, so the views see this track's
      // values.
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      // All fields are assigned before the dialog is prepared and dialog 2 is shown, so it is
      // built from this track.
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
   }

}
