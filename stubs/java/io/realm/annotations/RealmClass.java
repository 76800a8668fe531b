// Stands in for the Realm Java library (0.7x-0.80 API): marks a stored model class.
package io.realm.annotations;

public @interface RealmClass {
}
