// Stands in for the Realm Java library (0.7x-0.80 API): the link list stored in one column of a row.
package io.realm.internal;

import java.util.List;

public class LinkView {

	private final Row mRow;
	private final long mColumnIndex;

	LinkView(Row row, long columnIndex) {
		mRow = row;
		mColumnIndex = columnIndex;
	}

	@SuppressWarnings("unchecked")
	private List<Row> rows() {
		return (List<Row>) mRow.mValues[(int) mColumnIndex];
	}

	private ImplicitTransaction group() {
		return mRow.getTable().mGroup;
	}

	public long size() {
		group().lock();
		try {
			return rows().size();
		} finally {
			group().unlock();
		}
	}

	public long getTargetRowIndex(long pos) {
		group().lock();
		try {
			return rows().get((int) pos).getIndex();
		} finally {
			group().unlock();
		}
	}

	public void add(long rowIndex) {
		group().lock();
		try {
			group().changed();
			rows().add(mRow.getTable().getLinkTarget(mColumnIndex).getRow(rowIndex));
		} finally {
			group().unlock();
		}
	}

	public void clear() {
		group().lock();
		try {
			group().changed();
			rows().clear();
		} finally {
			group().unlock();
		}
	}
}
