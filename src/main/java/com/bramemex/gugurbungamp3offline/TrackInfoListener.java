/*
 * Fills the owner's track-info fields from loaded metadata plus the AudioItem's title and
 * description. It then refreshes the views, prepares the dialog and shows it.
 */
package com.bramemex.gugurbungamp3offline;

final class TrackInfoListener implements MetadataListener {

    final Audio585834 owner;
    final AudioItem track;

    TrackInfoListener(final Audio585834 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo info) {
        this.owner.removeDialog(Audio585834.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfoState();
        this.owner.trackTitle = this.track.title;
        // When metadata is null, artist, album and year are blanked instead, so the dialog still
        // shows the title and description.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.track.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio585834.DIALOG_TRACK_INFO);
    }
}
