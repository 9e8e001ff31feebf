/*
 * Once set, the flag never clears, so a cancelled job stays cancelled.
 */
package com.mivorio.dev686881.app882025;

/** A Cancelable that is only a flag: set from one thread, polled by the job on another. */
public class CancellationFlag implements Cancelable {

	/**
	 * The field is volatile so that the polling thread sees the write without locking.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
