/*
 * Recycles records through a static free list of at most 20 entries, guarded by POOL_LOCK. obtain
 * pops the list head or allocates a new record, and recycle clears the fields and pushes the
 * record back while room remains.
 */
package app.codec;

import java.util.Arrays;

/**
 * Pooled record object for reducing garbage collection.
 */
public class PooledRecord {

	private static final int MAX_POOL_SIZE = 20;

	private static final Object POOL_LOCK = new Object();

	private static PooledRecord sPool;

	private static int poolSize;

	public PooledRecord nextInPool;

	private String name;

	private int code;

	private byte[] data;

	private long timestamp;

	private boolean inPool;

	/**
	 * Private constructor.
	 */
	private PooledRecord() {
	}

	public static PooledRecord obtain(String name, int code, byte[] data, long timestamp) {

		// Attempt to get an event from the pool.
		PooledRecord event = null;

		synchronized (POOL_LOCK) {
			if (sPool != null) {
				event = sPool;
				sPool = event.nextInPool;
				event.nextInPool = null;
				event.inPool = false;
				poolSize -= 1;
			}
		}
		if (event == null) {
			event = new PooledRecord();
		}

		event.name = name;
		event.code = code;
		// The defensive copy keeps later changes to the caller's array out of the record.
		event.data = Arrays.copyOf(data, data.length);
		event.timestamp = timestamp;

		return event;
	}

	// ------ Getters ------ //

	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	public boolean isInPool() {
		return inPool;
	}

	public int getCode() {
		return code;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public void recycle() {

		synchronized (POOL_LOCK) {
			// The inPool flag makes a second recycle do nothing, so a record cannot be linked into
			// the list twice.
			if (inPool) {
				return;
			}
			this.data = null;
			this.code = 0;
			this.name = null;
			inPool = true;

			// When the pool is full, the record is flagged but not linked, and is left to the
			// garbage collector.
			if (poolSize < MAX_POOL_SIZE) {
				nextInPool = sPool;
				sPool = this;
				poolSize += 1;
			}
		}
	}
}
