// Stands in for the Realm Java library (0.7x-0.80 API): the column types the models use.
package io.realm.internal;

public enum ColumnType {
	STRING, INTEGER, BOOLEAN, LINK, LINK_LIST
}
