// Stands in for the Realm Java library (0.7x-0.80 API): base of the stored models. A plain
// "new Model()" has no row and no realm; the generated proxies (io.realm.<Model>RealmProxy) set both.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {

	protected Row row;
	protected Realm realm;

	/**
	 * Removes the row. Lists that held it drop it and links to it become null.
	 */
	public void removeFromRealm() {
		realm.checkIfValid();
		row.getTable().remove(row.getIndex());
	}

	public boolean isValid() {
		return row != null && row.isAttached();
	}
}
