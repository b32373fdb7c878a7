/*
 * Declares the two-method contract for cooperative cancellation between a caller and a polling
 * worker.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * Lets one thread ask a task running on another thread to stop.
 * cancel() is called on the main thread, isCancelled() is polled by the worker.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
