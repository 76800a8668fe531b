// Stands in for the Realm Java library (0.7x-0.80 API).
package io.realm.exceptions;

public class RealmException extends RuntimeException {

	public RealmException(String detailMessage) {
		super(detailMessage);
	}

	public RealmException(String detailMessage, Throwable exception) {
		super(detailMessage, exception);
	}
}
