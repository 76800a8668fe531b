/*
 * Routes JSON population of a model object to the proxy class for its model type, once for an
 * org.json object and once for an android JsonReader stream. Both methods resolve the model class
 * name, compare it with UploadFile, Asset and Link in turn, hand the cast object to that proxy's
 * static populate method, and throw RealmException when no name matches. The two methods share no
 * state.
 */
package io.realm;

import java.io.IOException;

import org.json.JSONObject;

@SuppressWarnings("all")
class RealmJsonImpl implements io.realm.internal.RealmJson {
    @Override
    @SuppressWarnings("cast")
    public <E extends io.realm.RealmObject> void populateUsingJsonObject(E obj, JSONObject json) throws org.json.JSONException {
        // Managed objects are proxy instances, so the model class is their superclass.
        final String className = obj.realm != null ? obj.getClass().getSuperclass().getName() : obj.getClass().getName();
        // The three names are distinct, so at most one branch can match and the order of the
        // checks does not change the result.
        if (className.equals(com.soltevio.myshare.uploadservice.UploadFile.class.getName())) {
            io.realm.UploadFileRealmProxy.populateUsingJsonObject((com.soltevio.myshare.uploadservice.UploadFile) obj, json);
            return;
        }
        if (className.equals(com.soltevio.myshare.uploadservice.Asset.class.getName())) {
            io.realm.AssetRealmProxy.populateUsingJsonObject((com.soltevio.myshare.uploadservice.Asset) obj, json);
            return;
        }
        if (className.equals(com.soltevio.myshare.uploadservice.Link.class.getName())) {
            io.realm.LinkRealmProxy.populateUsingJsonObject((com.soltevio.myshare.uploadservice.Link) obj, json);
            return;
        }
        // Reached for any other class, including an unmanaged instance of a subclass of a model,
        // whose own class name matches none of the three.
        throw new io.realm.exceptions.RealmException("Could not find the generated proxy class for " + className);
    }

    @Override
    @SuppressWarnings("cast")
    public <E extends io.realm.RealmObject> void populateUsingJsonStream(E obj, android.util.JsonReader reader) throws IOException {
        // Managed objects are proxy instances, so the model class is their superclass.
        final String className = obj.realm != null ? obj.getClass().getSuperclass().getName() : obj.getClass().getName();
        // Same dispatch as the JSONObject variant, so a model added to one method must also be
        // added here.
        if (className.equals(com.soltevio.myshare.uploadservice.UploadFile.class.getName())) {
            io.realm.UploadFileRealmProxy.populateUsingJsonStream((com.soltevio.myshare.uploadservice.UploadFile) obj, reader);
            return;
        }
        if (className.equals(com.soltevio.myshare.uploadservice.Asset.class.getName())) {
            io.realm.AssetRealmProxy.populateUsingJsonStream((com.soltevio.myshare.uploadservice.Asset) obj, reader);
            return;
        }
        if (className.equals(com.soltevio.myshare.uploadservice.Link.class.getName())) {
            io.realm.LinkRealmProxy.populateUsingJsonStream((com.soltevio.myshare.uploadservice.Link) obj, reader);
            return;
        }
        throw new io.realm.exceptions.RealmException("Could not find the generated proxy class for " + className);
    }
}
