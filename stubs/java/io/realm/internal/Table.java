// Stands in for the Realm Java library (0.7x-0.80 API): one in-memory table "class_<Model>".
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

	final ImplicitTransaction mGroup;
	private final String mName;
	private final List<String> mNames = new ArrayList<String>();
	final List<ColumnType> mTypes = new ArrayList<ColumnType>();
	private final List<Table> mTargets = new ArrayList<Table>();
	private long mPrimaryKey = -2;
	final List<Row> mRows = new ArrayList<Row>();

	Table(ImplicitTransaction group, String name) {
		mGroup = group;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public long addColumn(ColumnType type, String name) {
		return addColumnLink(type, name, null);
	}

	public long addColumnLink(ColumnType type, String name, Table target) {
		mNames.add(name);
		mTypes.add(type);
		mTargets.add(target);
		return mNames.size() - 1;
	}

	public void setIndex(long columnIndex) {
	}

	public void setPrimaryKey(String columnName) {
		mPrimaryKey = getColumnIndex(columnName);
	}

	public long getPrimaryKey() {
		return mPrimaryKey;
	}

	public long getColumnIndex(String name) {
		return mNames.indexOf(name);
	}

	public long getColumnCount() {
		return mNames.size();
	}

	public String getColumnName(long columnIndex) {
		return mNames.get((int) columnIndex);
	}

	public ColumnType getColumnType(long columnIndex) {
		return mTypes.get((int) columnIndex);
	}

	Table getLinkTarget(long columnIndex) {
		return mTargets.get((int) columnIndex);
	}

	public long size() {
		mGroup.lock();
		try {
			return mRows.size();
		} finally {
			mGroup.unlock();
		}
	}

	public Row getRow(long index) {
		mGroup.lock();
		try {
			return mRows.get((int) index);
		} finally {
			mGroup.unlock();
		}
	}

	public long findFirstString(long columnIndex, String value) {
		mGroup.lock();
		try {
			for (int i = 0; i < mRows.size(); i++) {
				if (mRows.get(i).mValues[(int) columnIndex].equals(value)) {
					return i;
				}
			}
			return -1;
		} finally {
			mGroup.unlock();
		}
	}

	public long addEmptyRow() {
		mGroup.lock();
		try {
			mGroup.changed();
			mRows.add(new Row(this));
			return mRows.size() - 1;
		} finally {
			mGroup.unlock();
		}
	}

	/**
	 * Later rows move up by one. Every link to the removed row is cleared and every link list
	 * drops it, in all tables.
	 */
	public void remove(long index) {
		mGroup.lock();
		try {
			mGroup.changed();
			Row removed = mRows.remove((int) index);
			removed.mAttached = false;
			for (Table table : mGroup.mTables.values()) {
				for (int c = 0; c < table.mTargets.size(); c++) {
					if (table.mTargets.get(c) != this) {
						continue;
					}
					for (Row row : table.mRows) {
						if (row.mValues[c] == removed) {
							row.mValues[c] = null;
						} else if (row.mValues[c] instanceof List) {
							while (((List<?>) row.mValues[c]).remove(removed)) {
							}
						}
					}
				}
			}
		} finally {
			mGroup.unlock();
		}
	}
}
