/*
 * Binds the Link model to rows of the class_Link table. Each accessor looks up its column index by
 * table and field name, then reads or writes the current row. Link fields store the row indices of
 * managed Asset objects. Static helpers create or check the table schema, fill an object from
 * org.json or Android stream JSON, and either copy a plain object into a Realm or merge it into an
 * existing row found by linkID. The copy paths share one cache map from source object to managed
 * object, so an Asset reached twice in one pass maps to a single managed object.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.soltevio.myshare.uploadservice.Asset;
import com.soltevio.myshare.uploadservice.Link;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own. Every getter and setter goes through the realm and row it
 * inherits, so an instance is only usable once both are set, as copyOrUpdate does for a found row.
 */
public class LinkRealmProxy extends Link {

    /**
     * String accessors follow one pattern: checkIfValid on the owning Realm first, then a lookup
     * of the column index by table name "Link" and field name on every call, then a direct read or
     * write on the row.
     */
    public String getAccessToken() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("accessToken"));
    }

    public void setAccessToken(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("accessToken"), value);
    }

    public String getActivityID() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("activityID"));
    }

    public void setActivityID(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("activityID"), value);
    }

    /**
     * Wraps the row's live link list in a new RealmList on each call, so changes made through the
     * returned list write to the row. Unlike the plain fields, no checkIfValid is done here.
     */
    public RealmList<Asset> getAssetList() {
        return new RealmList<Asset>(Asset.class, row.getLinkList(Realm.columnIndices.get("Link").get("assetList")), realm);
    }

    /**
     * Each element must already be a managed object, because its row index is what gets linked.
     * The stored list is replaced by value; a null value leaves it untouched.
     */
    public void setAssetList(RealmList<Asset> value) {
        LinkView links = row.getLinkList(Realm.columnIndices.get("Link").get("assetList"));
        if (value != null) {
            // Example: a stored list of rows [4, 7] and a value holding the objects at rows 7 and
            // 9 ends up as [7, 9], with the order taken from value.
            links.clear();
            for (RealmObject linkedObject : value) {
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    public Asset getBgm() {
        // A null link yields null. Otherwise realm.get returns an Asset bound to the target row
        // index stored in the bgm column.
        return row.isNullLink(Realm.columnIndices.get("Link").get("bgm")) ? null : realm.get(Asset.class, row.getLink(Realm.columnIndices.get("Link").get("bgm")));
    }

    /**
     * Null clears the link. Any other value must be a managed Asset whose row index becomes the
     * link target, and the early return keeps value.row from being read on null.
     */
    public void setBgm(Asset value) {
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Link").get("bgm"));
            return;
        }
        row.setLink(Realm.columnIndices.get("Link").get("bgm"), value.row.getIndex());
    }

    public String getDescription() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("description"));
    }

    public void setDescription(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("description"), value);
    }

    public boolean isFailure() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("Link").get("failure"));
    }

    public void setFailure(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Link").get("failure"), value);
    }

    public String getLinkID() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("linkID"));
    }

    public void setLinkID(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("linkID"), value);
    }

    public int getState() {
        realm.checkIfValid();
        // The column holds a long and the cast narrows it to int, so a stored value outside the
        // int range comes back as only its low 32 bits.
        return (int) row.getLong(Realm.columnIndices.get("Link").get("state"));
    }

    public void setState(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Link").get("state"), value);
    }

    public String getTemplateID() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("templateID"));
    }

    public void setTemplateID(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("templateID"), value);
    }

    public Asset getThumbAsset() {
        return row.isNullLink(Realm.columnIndices.get("Link").get("thumbAsset")) ? null : realm.get(Asset.class, row.getLink(Realm.columnIndices.get("Link").get("thumbAsset")));
    }

    public void setThumbAsset(Asset value) {
        // Same rules as setBgm: null clears the link, and any other value must already be a
        // managed Asset because only its row index is stored.
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Link").get("thumbAsset"));
            return;
        }
        row.setLink(Realm.columnIndices.get("Link").get("thumbAsset"), value.row.getIndex());
    }

    public long getTimeStamp() {
        realm.checkIfValid();
        // Uses the same INTEGER column type as state but keeps the full long width, so no
        // narrowing happens here.
        return (long) row.getLong(Realm.columnIndices.get("Link").get("timeStamp"));
    }

    public void setTimeStamp(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Link").get("timeStamp"), value);
    }

    public String getTitle() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("title"));
    }

    public void setTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("title"), value);
    }

    public String getUserID() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("userID"));
    }

    public void setUserID(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("userID"), value);
    }

    public String getViewType() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("Link").get("viewType"));
    }

    public void setViewType(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Link").get("viewType"), value);
    }

    /**
     * Creates the schema only when class_Link is absent; otherwise it returns the existing table
     * as it is, without adding any columns. Columns are added in the same order that getFieldNames
     * lists them.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Link")) {
            Table table = transaction.getTable("class_Link");
            table.addColumn(ColumnType.STRING, "accessToken");
            table.addColumn(ColumnType.STRING, "activityID");
            // A link column needs its target table to exist when it is added, so class_Asset is
            // created on demand before assetList, bgm and thumbAsset. Once it has been created,
            // the later checks find it present.
            if (!transaction.hasTable("class_Asset")) {
                AssetRealmProxy.initTable(transaction);
            }
            // assetList is a LINK_LIST column, while bgm and thumbAsset are single LINK columns;
            // all three point at the same class_Asset table.
            table.addColumnLink(ColumnType.LINK_LIST, "assetList", transaction.getTable("class_Asset"));
            if (!transaction.hasTable("class_Asset")) {
                AssetRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "bgm", transaction.getTable("class_Asset"));
            table.addColumn(ColumnType.STRING, "description");
            table.addColumn(ColumnType.BOOLEAN, "failure");
            table.addColumn(ColumnType.STRING, "linkID");
            table.addColumn(ColumnType.INTEGER, "state");
            table.addColumn(ColumnType.STRING, "templateID");
            if (!transaction.hasTable("class_Asset")) {
                AssetRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "thumbAsset", transaction.getTable("class_Asset"));
            table.addColumn(ColumnType.INTEGER, "timeStamp");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "userID");
            table.addColumn(ColumnType.STRING, "viewType");
            // linkID is indexed and set as the primary key; copyOrUpdate relies on
            // table.getPrimaryKey() returning this column to find existing rows.
            table.setIndex(table.getColumnIndex("linkID"));
            table.setPrimaryKey("linkID");
            return table;
        }
        return transaction.getTable("class_Link");
    }

    /**
     * Does nothing when class_Link is absent. Otherwise it throws IllegalStateException on the
     * first mismatch, checking the column count before any names or types.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Link")) {
            Table table = transaction.getTable("class_Link");
            // The count check comes first so the loop below can read columns 0 to 13 without going
            // past the end; a table with 13 or 15 columns fails here before any name is checked.
            if (table.getColumnCount() != 14) {
                throw new IllegalStateException("Column count does not match");
            }
            // Maps each column name to its type so the later checks don't depend on column order;
            // only presence and type are verified, not position.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 14; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("accessToken")) {
                throw new IllegalStateException("Missing column 'accessToken'");
            }
            if (columnTypes.get("accessToken") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'accessToken'");
            }

            if (!columnTypes.containsKey("activityID")) {
                throw new IllegalStateException("Missing column 'activityID'");
            }
            if (columnTypes.get("activityID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'activityID'");
            }

            if (!columnTypes.containsKey("assetList")) {
                throw new IllegalStateException("Missing column 'assetList'");
            }
            if (columnTypes.get("assetList") != ColumnType.LINK_LIST) {
                // For link columns the message names the target class Asset, and the class_Asset
                // table must also exist.
                throw new IllegalStateException("Invalid type 'Asset' for column 'assetList'");
            }
            if (!transaction.hasTable("class_Asset")) {
                throw new IllegalStateException("Missing table 'class_Asset' for column 'assetList'");
            }

            if (!columnTypes.containsKey("bgm")) {
                throw new IllegalStateException("Missing column 'bgm'");
            }
            if (columnTypes.get("bgm") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'Asset' for column 'bgm'");
            }
            if (!transaction.hasTable("class_Asset")) {
                throw new IllegalStateException("Missing table 'class_Asset' for column 'bgm'");
            }

            if (!columnTypes.containsKey("description")) {
                throw new IllegalStateException("Missing column 'description'");
            }
            if (columnTypes.get("description") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'description'");
            }

            if (!columnTypes.containsKey("failure")) {
                throw new IllegalStateException("Missing column 'failure'");
            }
            if (columnTypes.get("failure") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'failure'");
            }

            if (!columnTypes.containsKey("linkID")) {
                throw new IllegalStateException("Missing column 'linkID'");
            }
            if (columnTypes.get("linkID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'linkID'");
            }

            if (!columnTypes.containsKey("state")) {
                throw new IllegalStateException("Missing column 'state'");
            }
            if (columnTypes.get("state") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'state'");
            }

            if (!columnTypes.containsKey("templateID")) {
                throw new IllegalStateException("Missing column 'templateID'");
            }
            if (columnTypes.get("templateID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'templateID'");
            }

            if (!columnTypes.containsKey("thumbAsset")) {
                throw new IllegalStateException("Missing column 'thumbAsset'");
            }
            if (columnTypes.get("thumbAsset") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'Asset' for column 'thumbAsset'");
            }
            if (!transaction.hasTable("class_Asset")) {
                throw new IllegalStateException("Missing table 'class_Asset' for column 'thumbAsset'");
            }

            if (!columnTypes.containsKey("timeStamp")) {
                throw new IllegalStateException("Missing column 'timeStamp'");
            }
            if (columnTypes.get("timeStamp") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'timeStamp'");
            }

            if (!columnTypes.containsKey("title")) {
                throw new IllegalStateException("Missing column 'title'");
            }
            if (columnTypes.get("title") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'title'");
            }

            if (!columnTypes.containsKey("userID")) {
                throw new IllegalStateException("Missing column 'userID'");
            }
            if (columnTypes.get("userID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'userID'");
            }

            if (!columnTypes.containsKey("viewType")) {
                throw new IllegalStateException("Missing column 'viewType'");
            }
            if (columnTypes.get("viewType") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'viewType'");
            }

        }
    }

    /**
     * Fixed order matching the columns initTable adds: 14 names, the same count validateTable
     * requires.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("accessToken", "activityID", "assetList", "bgm", "description", "failure", "linkID", "state", "templateID", "thumbAsset", "timeStamp", "title", "userID", "viewType");
    }

    /**
     * Applies only keys whose value is present and not JSON null, since org.json's isNull is true
     * both for missing keys and for null. A field absent from json keeps its current value.
     */
    public static void populateUsingJsonObject(Link obj, JSONObject json) throws JSONException {
        // standalone is true for a plain Link with no Realm. In that case nested Assets are built
        // as plain objects instead of being created as rows in obj.realm.
        boolean standalone = (obj.realm == null);

        if (!json.isNull("accessToken")) {
            obj.setAccessToken((String) json.getString("accessToken"));
        }
        if (!json.isNull("activityID")) {
            obj.setActivityID((String) json.getString("activityID"));
        }
        if (!json.isNull("assetList")) {
            // A standalone object gets a new empty list so that getAssetList below has something
            // to add to. A managed object adds to its stored list, so parsed items are appended
            // after any it already holds.
            if (standalone) {
                obj.setAssetList(new RealmList<Asset>());
            }
            JSONArray array = json.getJSONArray("assetList");
            for (int i = 0; i < array.length(); i++) {
                Asset item;
                if (standalone) {
                    item = new Asset();
                } else {
                    // For a managed Link, each array element becomes a fresh Asset row before it
                    // is filled, so the same JSON repeated twice yields two rows.
                    item = obj.realm.createObject(Asset.class);
                }
                AssetRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getAssetList().add(item);
            }
        }
        if (!json.isNull("bgm")) {
            Asset item;
            if (standalone) {
                item = new Asset();
            } else {
                item = obj.realm.createObject(Asset.class);
            }
            // bgm and thumbAsset each get their own new Asset, even when their JSON objects are
            // identical.
            AssetRealmProxy.populateUsingJsonObject(item, json.getJSONObject("bgm"));
            obj.setBgm(item);
        }
        if (!json.isNull("description")) {
            obj.setDescription((String) json.getString("description"));
        }
        if (!json.isNull("failure")) {
            obj.setFailure((boolean) json.getBoolean("failure"));
        }
        if (!json.isNull("linkID")) {
            obj.setLinkID((String) json.getString("linkID"));
        }
        if (!json.isNull("state")) {
            obj.setState((int) json.getInt("state"));
        }
        if (!json.isNull("templateID")) {
            obj.setTemplateID((String) json.getString("templateID"));
        }
        if (!json.isNull("thumbAsset")) {
            Asset item;
            if (standalone) {
                item = new Asset();
            } else {
                item = obj.realm.createObject(Asset.class);
            }
            AssetRealmProxy.populateUsingJsonObject(item, json.getJSONObject("thumbAsset"));
            obj.setThumbAsset(item);
        }
        if (!json.isNull("timeStamp")) {
            obj.setTimeStamp((long) json.getLong("timeStamp"));
        }
        if (!json.isNull("title")) {
            obj.setTitle((String) json.getString("title"));
        }
        if (!json.isNull("userID")) {
            obj.setUserID((String) json.getString("userID"));
        }
        if (!json.isNull("viewType")) {
            obj.setViewType((String) json.getString("viewType"));
        }
    }

    /**
     * Reads one JSON object from the stream, in whatever key order it arrives. Known keys with
     * non-null values are applied; every other value, including nulls and unknown keys, is
     * consumed by skipValue so the reader stays aligned.
     */
    public static void populateUsingJsonStream(Link obj, JsonReader reader) throws IOException {
        boolean standalone = (obj.realm == null);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The peek runs before the value is read, so a JSON null for a known key falls through
            // to skipValue instead of reaching nextString.
            if (name.equals("accessToken") && reader.peek() != JsonToken.NULL) {
                obj.setAccessToken((String) reader.nextString());
            } else if (name.equals("activityID") && reader.peek() != JsonToken.NULL) {
                obj.setActivityID((String) reader.nextString());
            } else if (name.equals("assetList") && reader.peek() != JsonToken.NULL) {
                // Mirrors populateUsingJsonObject, but each element is handed to
                // AssetRealmProxy.populateUsingJsonStream to read from the same reader. endArray
                // follows once hasNext reports no more elements.
                reader.beginArray();
                if (standalone) {
                    obj.setAssetList(new RealmList<Asset>());
                }
                while (reader.hasNext()) {
                    Asset item;
                    if (standalone) {
                        item = new Asset();
                    } else {
                        item = obj.realm.createObject(Asset.class);
                    }
                    AssetRealmProxy.populateUsingJsonStream(item, reader);
                    // As in the object variant, a managed Link appends parsed items to its
                    // existing list.
                    obj.getAssetList().add(item);
                }
                reader.endArray();
            } else if (name.equals("bgm") && reader.peek() != JsonToken.NULL) {
                Asset item;
                if (standalone) {
                    item = new Asset();
                } else {
                    item = obj.realm.createObject(Asset.class);
                }
                AssetRealmProxy.populateUsingJsonStream(item, reader);
                obj.setBgm(item);
            } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
                obj.setDescription((String) reader.nextString());
            } else if (name.equals("failure") && reader.peek() != JsonToken.NULL) {
                obj.setFailure((boolean) reader.nextBoolean());
            } else if (name.equals("linkID") && reader.peek() != JsonToken.NULL) {
                obj.setLinkID((String) reader.nextString());
            } else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
                obj.setState((int) reader.nextInt());
            } else if (name.equals("templateID") && reader.peek() != JsonToken.NULL) {
                obj.setTemplateID((String) reader.nextString());
            } else if (name.equals("thumbAsset") && reader.peek() != JsonToken.NULL) {
                Asset item;
                if (standalone) {
                    item = new Asset();
                } else {
                    item = obj.realm.createObject(Asset.class);
                }
                AssetRealmProxy.populateUsingJsonStream(item, reader);
                obj.setThumbAsset(item);
            } else if (name.equals("timeStamp") && reader.peek() != JsonToken.NULL) {
                obj.setTimeStamp((long) reader.nextLong());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle((String) reader.nextString());
            } else if (name.equals("userID") && reader.peek() != JsonToken.NULL) {
                obj.setUserID((String) reader.nextString());
            } else if (name.equals("viewType") && reader.peek() != JsonToken.NULL) {
                obj.setViewType((String) reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        // Closes the object opened at the start, so a caller reading an array of links can move on
        // to the next element.
        reader.endObject();
    }

    /**
     * With update true, looks for an existing row whose linkID equals the object's and merges into
     * it. If none is found, update is switched to false and a new row is copied, which also makes
     * nested Assets copy rather than update.
     */
    public static Link copyOrUpdate(Realm realm, Link object, boolean update, Map<RealmObject, RealmObject> cache) {
        Link realmObject = null;
        if (update) {
            Table table = realm.getTable(Link.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Example: object.getLinkID() is "a1" and no row has it, so rowIndex is -1, update
            // becomes false and copy(realm, object, false, cache) runs.
            long rowIndex = table.findFirstString(pkColumnIndex, object.getLinkID());
            if (rowIndex != -1L) {
                realmObject = new LinkRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                // The found proxy is cached under the source object before merging, so nested
                // lookups during update see it.
                cache.put(object, realmObject);
            } else {
                update = false;
            }
        }
        return (update) ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    /**
     * Creates a new row and caches it under the source object before copying any links, so a later
     * lookup of the same source in this pass returns this row instead of creating another.
     */
    public static Link copy(Realm realm, Link newObject, boolean update, Map<RealmObject, RealmObject> cache) {
        Link realmObject = realm.createObject(Link.class);
        cache.put(newObject, realmObject);
        // Null strings are stored as empty strings; e.g. a null accessToken ends up as "".
        realmObject.setAccessToken(((newObject.getAccessToken() != null) ? newObject.getAccessToken() : ""));
        realmObject.setActivityID(((newObject.getActivityID() != null) ? newObject.getActivityID() : ""));
        // Each Asset is looked up in the cache first. If the source list holds the same Asset
        // twice, the second add reuses the row made for the first, giving two links to one row.
        RealmList<Asset> assetListList = newObject.getAssetList();
        if (assetListList != null) {
            RealmList<Asset> assetListRealmList = realmObject.getAssetList();
            // The source list is walked by index in order, so the copied list keeps the same
            // order.
            for (int i = 0; i < assetListList.size(); i++) {
                Asset assetListItem = assetListList.get(i);
                Asset cacheassetList = (Asset) cache.get(assetListItem);
                if (cacheassetList != null) {
                    assetListRealmList.add(cacheassetList);
                } else {
                    assetListRealmList.add(AssetRealmProxy.copyOrUpdate(realm, assetListList.get(i), update, cache));
                }
            }
        }
        // A null bgm is skipped, so the link stays as createObject left it. A shared Asset used as
        // both bgm and thumbAsset maps to one row through the cache.
        Asset bgmObj = newObject.getBgm();
        if (bgmObj != null) {
            Asset cachebgm = (Asset) cache.get(bgmObj);
            if (cachebgm != null) {
                realmObject.setBgm(cachebgm);
            } else {
                realmObject.setBgm(AssetRealmProxy.copyOrUpdate(realm, bgmObj, update, cache));
            }
        }
        realmObject.setDescription(((newObject.getDescription() != null) ? newObject.getDescription() : ""));
        realmObject.setFailure(newObject.isFailure());
        // linkID is written like any other string, so a null key becomes "" on the new row.
        realmObject.setLinkID(((newObject.getLinkID() != null) ? newObject.getLinkID() : ""));
        realmObject.setState(newObject.getState());
        realmObject.setTemplateID(((newObject.getTemplateID() != null) ? newObject.getTemplateID() : ""));
        Asset thumbAssetObj = newObject.getThumbAsset();
        if (thumbAssetObj != null) {
            Asset cachethumbAsset = (Asset) cache.get(thumbAssetObj);
            if (cachethumbAsset != null) {
                realmObject.setThumbAsset(cachethumbAsset);
            } else {
                realmObject.setThumbAsset(AssetRealmProxy.copyOrUpdate(realm, thumbAssetObj, update, cache));
            }
        }
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setTitle(((newObject.getTitle() != null) ? newObject.getTitle() : ""));
        realmObject.setUserID(((newObject.getUserID() != null) ? newObject.getUserID() : ""));
        realmObject.setViewType(((newObject.getViewType() != null) ? newObject.getViewType() : ""));
        return realmObject;
    }

    /**
     * Overwrites every field of realmObject from newObject except linkID, which already matches
     * when reached from copyOrUpdate because the row was found by it. Nested Assets are passed
     * with update true.
     */
    static Link update(Realm realm, Link realmObject, Link newObject, Map<RealmObject, RealmObject> cache) {
        realmObject.setAccessToken(((newObject.getAccessToken() != null) ? newObject.getAccessToken() : ""));
        realmObject.setActivityID(((newObject.getActivityID() != null) ? newObject.getActivityID() : ""));
        RealmList<Asset> assetListList = newObject.getAssetList();
        RealmList<Asset> assetListRealmList = realmObject.getAssetList();
        // The stored list is cleared even when newObject's list is null, so a null list leaves it
        // empty.
        assetListRealmList.clear();
        if (assetListList != null) {
            for (int i = 0; i < assetListList.size(); i++) {
                Asset assetListItem = assetListList.get(i);
                Asset cacheassetList = (Asset) cache.get(assetListItem);
                if (cacheassetList != null) {
                    assetListRealmList.add(cacheassetList);
                } else {
                    // Items not already in the cache go through AssetRealmProxy.copyOrUpdate with
                    // update true, whatever value the caller of copyOrUpdate passed.
                    assetListRealmList.add(AssetRealmProxy.copyOrUpdate(realm, assetListList.get(i), true, cache));
                }
            }
        }
        Asset bgmObj = newObject.getBgm();
        if (bgmObj != null) {
            Asset cachebgm = (Asset) cache.get(bgmObj);
            if (cachebgm != null) {
                realmObject.setBgm(cachebgm);
            } else {
                realmObject.setBgm(AssetRealmProxy.copyOrUpdate(realm, bgmObj, true, cache));
            }
        } else {
            // Unlike copy, a null source link clears the stored link instead of leaving it as it
            // was.
            realmObject.setBgm(null);
        }
        realmObject.setDescription(((newObject.getDescription() != null) ? newObject.getDescription() : ""));
        realmObject.setFailure(newObject.isFailure());
        realmObject.setState(newObject.getState());
        realmObject.setTemplateID(((newObject.getTemplateID() != null) ? newObject.getTemplateID() : ""));
        Asset thumbAssetObj = newObject.getThumbAsset();
        if (thumbAssetObj != null) {
            Asset cachethumbAsset = (Asset) cache.get(thumbAssetObj);
            if (cachethumbAsset != null) {
                realmObject.setThumbAsset(cachethumbAsset);
            } else {
                realmObject.setThumbAsset(AssetRealmProxy.copyOrUpdate(realm, thumbAssetObj, true, cache));
            }
        } else {
            realmObject.setThumbAsset(null);
        }
        // timeStamp, failure and state are primitives, so they are copied as they are with no
        // default substitution.
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setTitle(((newObject.getTitle() != null) ? newObject.getTitle() : ""));
        realmObject.setUserID(((newObject.getUserID() != null) ? newObject.getUserID() : ""));
        realmObject.setViewType(((newObject.getViewType() != null) ? newObject.getViewType() : ""));
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object prints a fixed marker rather than reading any column.
        if (!isValid()) { return "Invalid object"; }
        StringBuilder stringBuilder = new StringBuilder("Link = [");
        stringBuilder.append("{accessToken:");
        stringBuilder.append(getAccessToken());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{activityID:");
        stringBuilder.append(getActivityID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{assetList:");
        // Links aren't expanded: the list shows only its size, e.g. RealmList<Asset>[3], and bgm
        // and thumbAsset show Asset or null, so the output never recurses into linked objects.
        stringBuilder.append("RealmList<Asset>[").append(getAssetList().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bgm:");
        stringBuilder.append(getBgm() != null ? "Asset" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{description:");
        stringBuilder.append(getDescription());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{failure:");
        stringBuilder.append(isFailure());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{linkID:");
        stringBuilder.append(getLinkID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(getState());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{templateID:");
        stringBuilder.append(getTemplateID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thumbAsset:");
        stringBuilder.append(getThumbAsset() != null ? "Asset" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timeStamp:");
        stringBuilder.append(getTimeStamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(getTitle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{userID:");
        stringBuilder.append(getUserID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{viewType:");
        stringBuilder.append(getViewType());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Identity is the Realm file path, the table name and the row index, not the field values.
        // Two proxies for the same row hash alike, and a row keeps its hash when its fields
        // change.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Standard 17/31 combination. The long row index is folded to int by XOR of its high and
        // low halves; e.g. index 5 gives 5 ^ 0 = 5.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a plain Link never equals a proxy even when their
        // field values match.
        if (o == null || getClass() != o.getClass()) return false;

        LinkRealmProxy aLink = (LinkRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aLink.realm.getPath();
        // Null-aware comparison: two null paths count as equal, while a null path against a
        // non-null one does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aLink.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The same path, table and row index mean the same stored row. These are exactly
        // hashCode's inputs, which keeps the two methods consistent.
        if (row.getIndex() != aLink.row.getIndex()) return false;

        return true;
    }

}
