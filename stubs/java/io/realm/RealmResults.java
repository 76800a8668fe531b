// Stands in for the Realm Java library (0.7x-0.80 API): live query results. They run the query
// again after any change to the store, so a committed change shows at the next size()/get().
package io.realm;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

	private final RealmQuery<E> mQuery;
	private final long mSortColumn;
	private List<Row> mRows;
	private long mVersion = -1;

	RealmResults(RealmQuery<E> query, long sortColumn) {
		mQuery = query;
		mSortColumn = sortColumn;
	}

	private List<Row> rows() {
		mQuery.mRealm.checkIfValid();
		mQuery.mRealm.mGroup.lock();
		try {
			if (mVersion != mQuery.mRealm.mGroup.getVersion()) {
				mRows = mQuery.run(mSortColumn);
				mVersion = mQuery.mRealm.mGroup.getVersion();
			}
			return mRows;
		} finally {
			mQuery.mRealm.mGroup.unlock();
		}
	}

	@Override
	public E get(int location) {
		return mQuery.mRealm.newObject(mQuery.mClass, rows().get(location));
	}

	@Override
	public int size() {
		return rows().size();
	}

	public E first() {
		return get(0);
	}
}
