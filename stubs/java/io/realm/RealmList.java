// Stands in for the Realm Java library (0.7x-0.80 API). "new RealmList()" is a plain list (it may
// hold stored objects too); a list got from a stored object works on its link list.
package io.realm;

import io.realm.internal.LinkView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

	private final List<E> mList;
	private final Class<E> mClass;
	private final LinkView mView;
	private final Realm mRealm;

	public RealmList() {
		mList = new ArrayList<E>();
		mClass = null;
		mView = null;
		mRealm = null;
	}

	RealmList(Class<E> clazz, LinkView view, Realm realm) {
		mList = null;
		mClass = clazz;
		mView = view;
		mRealm = realm;
	}

	@Override
	public boolean add(E object) {
		if (mView == null) {
			return mList.add(object);
		}
		mView.add(object.row.getIndex());
		return true;
	}

	@Override
	public E get(int location) {
		if (mView == null) {
			return mList.get(location);
		}
		mRealm.checkIfValid();
		return mRealm.get(mClass, mView.getTargetRowIndex(location));
	}

	@Override
	public int size() {
		return mView == null ? mList.size() : (int) mView.size();
	}

	@Override
	public void clear() {
		if (mView == null) {
			mList.clear();
		} else {
			mView.clear();
		}
	}
}
