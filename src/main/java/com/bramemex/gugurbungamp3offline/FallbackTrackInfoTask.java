package com.bramemex.gugurbungamp3offline;

final class FallbackTrackInfoTask implements Runnable {

    final Audio585834 owner;
    final AudioItem track;

    FallbackTrackInfoTask(final Audio585834 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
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
        this.owner.showDialog(2);
    }
}
