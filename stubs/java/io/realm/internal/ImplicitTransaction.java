// Stands in for the Realm Java library (0.7x-0.80 API). Here it is the whole in-memory store of one
// Realm path: its tables, the single writer lock and a copy taken at the start of each write so a
// cancelled write can be undone.
package io.realm.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ImplicitTransaction {

	final Map<String, Table> mTables = new HashMap<String, Table>();
	private final ReentrantLock mLock = new ReentrantLock();
	private Thread mWriter;
	// Counts every change, so query results know when to run again.
	private long mVersion;
	private Map<Table, List<Row>> mSavedRows;
	private Map<Row, Object[]> mSavedValues;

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
		mSavedRows = new HashMap<Table, List<Row>>();
		mSavedValues = new HashMap<Row, Object[]>();
		for (Table table : mTables.values()) {
			mSavedRows.put(table, new ArrayList<Row>(table.mRows));
			for (Row row : table.mRows) {
				mSavedValues.put(row, Row.copyValues(row.mValues));
			}
		}
	}

	public void commit() {
		endWrite();
	}

	public void rollback() {
		for (Table table : mTables.values()) {
			for (Row row : table.mRows) {
				row.mAttached = false;
			}
			List<Row> rows = mSavedRows.get(table);
			table.mRows = rows != null ? rows : new ArrayList<Row>();
		}
		for (Map.Entry<Row, Object[]> entry : mSavedValues.entrySet()) {
			entry.getKey().mValues = entry.getValue();
			entry.getKey().mAttached = true;
		}
		mVersion++;
		endWrite();
	}

	private void endWrite() {
		checkWrite();
		mWriter = null;
		mSavedRows = null;
		mSavedValues = null;
		mLock.unlock();
	}
}
