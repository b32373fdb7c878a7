package com.bramemex.gugurbungamp3offline;

final class MetadataCallback implements MetadataTask.Listener {

    final Audio585834 owner;
    final AudioItem track;

    MetadataCallback(final Audio585834 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.owner.showTrackInfo(this.track, info);
    }

    /**
     * Only codes -3 and -1 keep the HTML on the owner. Every other code is ignored, and the
     * fall-through into the empty default has no effect.
     */
    @Override
    public final void onError(final String html, final int brCount) {
        switch (brCount) {
        case -3:
        case -1:
            this.owner.lastBadHtml = html;
        default:
        }
    }
}
