// Stands in for the Realm Java library (0.7x-0.80 API): one stored row. Objects hold the row
// itself, not its index, so they keep their row when rows before it are removed.
package io.realm.internal;

import io.realm.exceptions.RealmException;

import java.util.ArrayList;

public class Row {

	private final Table mTable;
	final Object[] mValues;
	boolean mAttached = true;

	// New rows hold "", 0, false, no link and an empty link list.
	Row(Table table) {
		mTable = table;
		mValues = new Object[table.mTypes.size()];
		for (int i = 0; i < mValues.length; i++) {
			switch (table.mTypes.get(i)) {
				case STRING: mValues[i] = ""; break;
				case INTEGER: mValues[i] = 0L; break;
				case BOOLEAN: mValues[i] = false; break;
				case LINK_LIST: mValues[i] = new ArrayList<Row>(); break;
				default: break;
			}
		}
	}

	public Table getTable() {
		return mTable;
	}

	public boolean isAttached() {
		return mAttached;
	}

	public long getIndex() {
		mTable.mGroup.lock();
		try {
			return mTable.mRows.indexOf(this);
		} finally {
			mTable.mGroup.unlock();
		}
	}

	public Object get(long columnIndex) {
		mTable.mGroup.lock();
		try {
			return mValues[(int) columnIndex];
		} finally {
			mTable.mGroup.unlock();
		}
	}

	private void set(long columnIndex, Object value) {
		mTable.mGroup.lock();
		try {
			mTable.mGroup.changed();
			mValues[(int) columnIndex] = value;
		} finally {
			mTable.mGroup.unlock();
		}
	}

	public String getString(long columnIndex) {
		return (String) get(columnIndex);
	}

	public void setString(long columnIndex, String value) {
		if (value == null) {
			throw new IllegalArgumentException("Null String is not allowed.");
		}
		if (columnIndex == mTable.getPrimaryKey()) {
			long found = mTable.findFirstString(columnIndex, value);
			if (found != -1 && mTable.getRow(found) != this) {
				throw new RealmException("Primary key constraint broken. Value already exists: " + value);
			}
		}
		set(columnIndex, value);
	}

	public long getLong(long columnIndex) {
		return (Long) get(columnIndex);
	}

	public void setLong(long columnIndex, long value) {
		set(columnIndex, value);
	}

	public boolean getBoolean(long columnIndex) {
		return (Boolean) get(columnIndex);
	}

	public void setBoolean(long columnIndex, boolean value) {
		set(columnIndex, value);
	}

	public boolean isNullLink(long columnIndex) {
		return get(columnIndex) == null;
	}

	public long getLink(long columnIndex) {
		return ((Row) get(columnIndex)).getIndex();
	}

	public void setLink(long columnIndex, long rowIndex) {
		set(columnIndex, mTable.getLinkTarget(columnIndex).getRow(rowIndex));
	}

	public void nullifyLink(long columnIndex) {
		set(columnIndex, null);
	}

	public LinkView getLinkList(long columnIndex) {
		return new LinkView(this, columnIndex);
	}
}
