/*
 * Backs CancelToken with a single volatile flag.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * A one-shot CancelToken: once cancelled, it stays cancelled.
 */
public class CancelSignal implements CancelToken {
    /**
     * volatile so the worker's polling sees a cancel written on the main thread without a lock.
     */
    private volatile boolean cancelled;

    public CancelSignal() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
