/*
 * Fills the owner's Info dialog from the track alone when no tags can be had, then opens dialog 2.
 */
package com.dordalio.heniolala;

final class Audio603312_TrackInfoFallbackRunnable implements
   Runnable
{
   final Audio603312 owner;
   final AudioItem track;

   Audio603312_TrackInfoFallbackRunnable(Audio603312 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   //   ================================================================
   //   Montrer boîte dialogue avec titre et description de la piste
   //   dans l'Info (sans autres données)
   //   ================================================================
   @Override
   public final void run() {
      owner.removeDialog(3);
      // The shared track-info state is reset before the dialog is prepared. The fields below are
      // assigned after prepareTrackInfoDialog, and updateTrackInfoViews follows them.
      owner.resetTrackInfo();
      owner.prepareTrackInfoDialog();
      // Like the null-TrackInfo case of the listener, only the title and description come from the
      // track. Artist, album and year are blanked.
      owner.trackInfoTitle = track.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = track.description;
      owner.updateTrackInfoViews();
      // The flag is set before showDialog, so it is already true while dialog 2 is being shown.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

}
