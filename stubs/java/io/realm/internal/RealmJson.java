// Stands in for the Realm Java library (0.7x-0.80 API): implemented by io.realm.RealmJsonImpl;
// the app never fills objects from JSON, so nothing here calls it.
package io.realm.internal;

import android.util.JsonReader;

import io.realm.RealmObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface RealmJson {
	<E extends RealmObject> void populateUsingJsonObject(E obj, JSONObject json) throws JSONException;

	<E extends RealmObject> void populateUsingJsonStream(E obj, JsonReader reader) throws IOException;
}
