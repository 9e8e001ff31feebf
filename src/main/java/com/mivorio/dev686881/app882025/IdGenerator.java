/*
 * Numbers start at 1 and are unique within the process, and the static counter starts over with
 * each new process.
 */
package com.mivorio.dev686881.app882025;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct numbers, such as the request codes of PendingIntents. */
public class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
