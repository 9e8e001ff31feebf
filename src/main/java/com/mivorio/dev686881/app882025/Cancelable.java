/*
 * The caller calls cancel(), and the job polls isCancelled() and stops itself.
 */
package com.mivorio.dev686881.app882025;

/** A long-running job that another thread can ask to stop. */
public interface Cancelable {

	void cancel();

	boolean isCancelled();
}
