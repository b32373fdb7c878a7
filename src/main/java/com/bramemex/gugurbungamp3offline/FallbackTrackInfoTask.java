/*
 * Shows track info built only from the AudioItem's title and description, with artist, album, year
 * and shoutcast blanked. As a Runnable, it first removes the progress dialog, resets and prepares
 * the track-info dialog, then fills the fields, refreshes the views and shows the dialog.
 */
package com.bramemex.gugurbungamp3offline;

final class FallbackTrackInfoTask implements Runnable {

    final Audio585834 owner;
    final AudioItem track;

    FallbackTrackInfoTask(final Audio585834 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio585834.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfoState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackTitle = this.track.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.track.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio585834.DIALOG_TRACK_INFO);
    }
}
