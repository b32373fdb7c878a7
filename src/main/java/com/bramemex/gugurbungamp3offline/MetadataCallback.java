package com.bramemex.gugurbungamp3offline;

final class MetadataCallback implements MetadataTask.Listener {

    final Audio585834 owner;
    final AudioItem track;

    MetadataCallback(final Audio585834 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.owner.showTrackInfo(this.track, info);
    }

    /**
     * Only codes -3 and ERROR_NOT_A_STATUS_LINE keep the stream's uri on the owner. Every other
     * code is ignored.
     */
    @Override
    public final void onError(final String uri, final int code) {
        switch (code) {
        case -3:
        case MetadataTask.ERROR_NOT_A_STATUS_LINE:
            this.owner.lastBadHtml = uri;
        }
    }
}
