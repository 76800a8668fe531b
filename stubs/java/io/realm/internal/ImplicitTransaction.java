// Stands in for the Realm Java library (0.7x-0.80 API). Here it is the whole in-memory store of one
// Realm path: its tables and the single writer lock.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ImplicitTransaction {

	final Map<String, Table> mTables = new HashMap<String, Table>();
	private final ReentrantLock mLock = new ReentrantLock();
	private Thread mWriter;
	// Counts every change, so query results know when to run again.
	private long mVersion;

	public boolean hasTable(String name) {
		return mTables.containsKey(name);
	}

	public Table getTable(String name) {
		Table table = mTables.get(name);
		if (table == null) {
			table = new Table(this, name);
			mTables.put(name, table);
		}
		return table;
	}

	// Every read and write takes the lock for its own length; a writer holds it from begin to end,
	// so other threads never see a half-written transaction.
	public void lock() {
		mLock.lock();
	}

	public void unlock() {
		mLock.unlock();
	}

	public long getVersion() {
		return mVersion;
	}

	void changed() {
		checkWrite();
		mVersion++;
	}

	void checkWrite() {
		if (mWriter != Thread.currentThread()) {
			throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
		}
	}

	public void beginWrite() {
		mLock.lock();
		mWriter = Thread.currentThread();
	}

	public void endWrite() {
		checkWrite();
		mWriter = null;
		mLock.unlock();
	}
}
