/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.bramemex.gugurbungamp3offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio585834 owner;

    TrackInfoErrorTask(final Audio585834 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio585834.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
