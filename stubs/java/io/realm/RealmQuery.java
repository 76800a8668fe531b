// Stands in for the Realm Java library (0.7x-0.80 API): equality conditions joined by AND, with
// or() and beginGroup()/endGroup(); AND binds tighter than OR.
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

	private static final Object BEGIN = "(";
	private static final Object END = ")";
	private static final Object OR = "|";

	final Realm mRealm;
	final Class<E> mClass;
	private final Table mTable;
	// BEGIN, END, OR or a condition {column, value}.
	private final List<Object> mTokens = new ArrayList<Object>();
	private int mPos;

	RealmQuery(Realm realm, Class<E> clazz) {
		mRealm = realm;
		mClass = clazz;
		mTable = realm.getTable(clazz);
	}

	private long column(String fieldName) {
		long column = mTable.getColumnIndex(fieldName);
		if (column < 0) {
			throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
		}
		return column;
	}

	private RealmQuery<E> add(String fieldName, Object value) {
		mTokens.add(new Object[] { column(fieldName), value });
		return this;
	}

	public RealmQuery<E> equalTo(String fieldName, String value) {
		return add(fieldName, value);
	}

	public RealmQuery<E> equalTo(String fieldName, int value) {
		return add(fieldName, (long) value);
	}

	public RealmQuery<E> equalTo(String fieldName, boolean value) {
		return add(fieldName, value);
	}

	public RealmQuery<E> beginGroup() {
		mTokens.add(BEGIN);
		return this;
	}

	public RealmQuery<E> endGroup() {
		mTokens.add(END);
		return this;
	}

	public RealmQuery<E> or() {
		mTokens.add(OR);
		return this;
	}

	public RealmResults<E> findAll() {
		return new RealmResults<E>(this, -1);
	}

	public RealmResults<E> findAllSorted(String fieldName) {
		return new RealmResults<E>(this, column(fieldName));
	}

	// Called with the store locked.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	List<Row> run(final long sortColumn) {
		List<Row> rows = new ArrayList<Row>();
		for (long i = 0; i < mTable.size(); i++) {
			Row row = mTable.getRow(i);
			mPos = 0;
			if (matches(row)) {
				rows.add(row);
			}
		}
		if (sortColumn >= 0) {
			Collections.sort(rows, (a, b) -> ((Comparable) a.get(sortColumn)).compareTo(b.get(sortColumn)));
		}
		return rows;
	}

	// Reads tokens up to the matching END: any run of conditions separated by OR.
	private boolean matches(Row row) {
		boolean any = false;
		boolean all = true;
		while (mPos < mTokens.size()) {
			Object token = mTokens.get(mPos++);
			if (token == END) {
				break;
			} else if (token == OR) {
				any |= all;
				all = true;
			} else if (token == BEGIN) {
				all &= matches(row);
			} else {
				Object[] condition = (Object[]) token;
				all &= condition[1].equals(row.get((Long) condition[0]));
			}
		}
		return any | all;
	}
}
