/*
 * Backs UploadFile objects that live in a Realm. Each accessor checks the Realm, finds the column
 * index for its field under "UploadFile" in Realm.columnIndices, and reads or writes the object's
 * row. Static helpers create the "class_UploadFile" table with fileID as its indexed primary key,
 * check an existing table's columns, fill an object from JSON, and copy an object into the Realm
 * or overwrite the row that shares its fileID. equals and hashCode use the Realm path, table name
 * and row index, not field values. Accessors, toString, equals and hashCode use realm and row,
 * which copyOrUpdate sets before returning a proxy.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.soltevio.myshare.uploadservice.UploadFile;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileRealmProxy extends UploadFile {

    /**
     * Every accessor first calls realm.checkIfValid() and then looks up the column index by field
     * name on each call. Nothing is cached in the proxy.
     */
    @Override
    public int getBestPartSize() {
        realm.checkIfValid();
        // The INTEGER column holds a long, and the cast keeps only its low 32 bits. A stored value
        // of 4294967301 (2^32 + 5) reads back as 5.
        return (int) row.getLong(Realm.columnIndices.get("UploadFile").get("bestPartSize"));
    }

    @Override
    public void setBestPartSize(int value) {
        realm.checkIfValid();
        // Widening int to long is lossless, so any int written here reads back unchanged through
        // the getter.
        row.setLong(Realm.columnIndices.get("UploadFile").get("bestPartSize"), (long) value);
    }

    @Override
    public long getFileBeginIndex() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("UploadFile").get("fileBeginIndex"));
    }

    @Override
    public void setFileBeginIndex(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("UploadFile").get("fileBeginIndex"), value);
    }

    @Override
    public String getFileID() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("fileID"));
    }

    @Override
    public void setFileID(String value) {
        realm.checkIfValid();
        // fileID is the table's primary key. Changing it changes which row copyOrUpdate later
        // finds for a given object.
        row.setString(Realm.columnIndices.get("UploadFile").get("fileID"), value);
    }

    @Override
    public String getFileKey() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("fileKey"));
    }

    @Override
    public void setFileKey(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("fileKey"), value);
    }

    @Override
    public String getFileName() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("fileName"));
    }

    @Override
    public void setFileName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("fileName"), value);
    }

    @Override
    public String getFileUrl() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("fileUrl"));
    }

    @Override
    public void setFileUrl(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("fileUrl"), value);
    }

    @Override
    public String getPartMd5() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("partMd5"));
    }

    @Override
    public void setPartMd5(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("partMd5"), value);
    }

    @Override
    public int getPartNum() {
        realm.checkIfValid();
        // Same narrowing as bestPartSize. partNum is an int field stored in a long column.
        return (int) row.getLong(Realm.columnIndices.get("UploadFile").get("partNum"));
    }

    @Override
    public void setPartNum(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("UploadFile").get("partNum"), (long) value);
    }

    @Override
    public String getPathName() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("pathName"));
    }

    @Override
    public void setPathName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("pathName"), value);
    }

    @Override
    public String getUploadId() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("UploadFile").get("uploadId"));
    }

    @Override
    public void setUploadId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("UploadFile").get("uploadId"), value);
    }

    /**
     * Creates the table and its ten columns only when the table is absent. An existing table is
     * returned as it is and is not checked here, which is validateTable's job.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_UploadFile")) {
            Table table = transaction.getTable("class_UploadFile");
            // Columns are added in this order, so bestPartSize gets index 0 and uploadId index 9.
            // This matches the order of getFieldNames.
            table.addColumn(ColumnType.INTEGER, "bestPartSize");
            table.addColumn(ColumnType.INTEGER, "fileBeginIndex");
            table.addColumn(ColumnType.STRING, "fileID");
            table.addColumn(ColumnType.STRING, "fileKey");
            table.addColumn(ColumnType.STRING, "fileName");
            table.addColumn(ColumnType.STRING, "fileUrl");
            table.addColumn(ColumnType.STRING, "partMd5");
            table.addColumn(ColumnType.INTEGER, "partNum");
            table.addColumn(ColumnType.STRING, "pathName");
            table.addColumn(ColumnType.STRING, "uploadId");
            // The fileID column is indexed before it becomes the primary key. copyOrUpdate
            // searches it with findFirstString.
            table.setIndex(table.getColumnIndex("fileID"));
            table.setPrimaryKey("fileID");
            return table;
        }
        // An existing table is returned without any change to its columns.
        return transaction.getTable("class_UploadFile");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // A missing table is not treated as an error here.
        if (transaction.hasTable("class_UploadFile")) {
            Table table = transaction.getTable("class_UploadFile");
            // The count must be exactly 10, so a table with all ten fields plus one extra column
            // is rejected.
            if (table.getColumnCount() != 10) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Columns 0 to 9 are collected by name, so only names and types are enforced, not
            // their positions. Two columns with the same name collapse into one map entry, and a
            // later "Missing column" check then fails.
            for (long i = 0; i < 10; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Each field gets two checks: first that a column with that name exists, then that its
            // type matches. The message names the Java type of the field.
            if (!columnTypes.containsKey("bestPartSize")) {
                throw new IllegalStateException("Missing column 'bestPartSize'");
            }
            if (columnTypes.get("bestPartSize") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'bestPartSize'");
            }

            if (!columnTypes.containsKey("fileBeginIndex")) {
                throw new IllegalStateException("Missing column 'fileBeginIndex'");
            }
            if (columnTypes.get("fileBeginIndex") != ColumnType.INTEGER) {
                // long and int fields both map to ColumnType.INTEGER, so column type alone cannot
                // tell them apart.
                throw new IllegalStateException("Invalid type 'long' for column 'fileBeginIndex'");
            }

            if (!columnTypes.containsKey("fileID")) {
                throw new IllegalStateException("Missing column 'fileID'");
            }
            if (columnTypes.get("fileID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'fileID'");
            }

            if (!columnTypes.containsKey("fileKey")) {
                throw new IllegalStateException("Missing column 'fileKey'");
            }
            if (columnTypes.get("fileKey") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'fileKey'");
            }

            if (!columnTypes.containsKey("fileName")) {
                throw new IllegalStateException("Missing column 'fileName'");
            }
            if (columnTypes.get("fileName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'fileName'");
            }

            if (!columnTypes.containsKey("fileUrl")) {
                throw new IllegalStateException("Missing column 'fileUrl'");
            }
            if (columnTypes.get("fileUrl") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'fileUrl'");
            }

            if (!columnTypes.containsKey("partMd5")) {
                throw new IllegalStateException("Missing column 'partMd5'");
            }
            if (columnTypes.get("partMd5") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'partMd5'");
            }

            if (!columnTypes.containsKey("partNum")) {
                throw new IllegalStateException("Missing column 'partNum'");
            }
            if (columnTypes.get("partNum") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'partNum'");
            }

            if (!columnTypes.containsKey("pathName")) {
                throw new IllegalStateException("Missing column 'pathName'");
            }
            if (columnTypes.get("pathName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'pathName'");
            }

            if (!columnTypes.containsKey("uploadId")) {
                throw new IllegalStateException("Missing column 'uploadId'");
            }
            if (columnTypes.get("uploadId") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'uploadId'");
            }
        }
    }

    /**
     * The names are listed in the same order as the columns added by initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("bestPartSize", "fileBeginIndex", "fileID", "fileKey", "fileName", "fileUrl",
                "partMd5", "partNum", "pathName", "uploadId");
    }

    // Null JSON values leave the corresponding field unchanged.
    public static void populateUsingJsonObject(UploadFile obj, JSONObject json)
        throws JSONException {
        // org.json's isNull is true both for an explicit null and for a missing key. So a JSON
        // object without bestPartSize also leaves that field untouched.
        if (!json.isNull("bestPartSize")) {
            obj.setBestPartSize(json.getInt("bestPartSize"));
        }
        if (!json.isNull("fileBeginIndex")) {
            obj.setFileBeginIndex(json.getLong("fileBeginIndex"));
        }
        if (!json.isNull("fileID")) {
            // On a managed object this writes the primary key column directly through the setter.
            obj.setFileID(json.getString("fileID"));
        }
        if (!json.isNull("fileKey")) {
            obj.setFileKey(json.getString("fileKey"));
        }
        if (!json.isNull("fileName")) {
            obj.setFileName(json.getString("fileName"));
        }
        if (!json.isNull("fileUrl")) {
            obj.setFileUrl(json.getString("fileUrl"));
        }
        if (!json.isNull("partMd5")) {
            obj.setPartMd5(json.getString("partMd5"));
        }
        if (!json.isNull("partNum")) {
            obj.setPartNum(json.getInt("partNum"));
        }
        if (!json.isNull("pathName")) {
            obj.setPathName(json.getString("pathName"));
        }
        if (!json.isNull("uploadId")) {
            obj.setUploadId(json.getString("uploadId"));
        }
    }

    // Unknown names and null values are skipped.
    public static void populateUsingJsonStream(UploadFile obj, JsonReader reader)
        throws IOException {
        // The reader must be positioned at the start of an object. beginObject consumes the
        // opening brace and endObject consumes the closing one.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // peek checks the value without consuming it. A null or an unrecognised name falls
            // through to skipValue, which consumes that value so the next nextName call stays
            // aligned.
            if (name.equals("bestPartSize") && reader.peek() != JsonToken.NULL) {
                obj.setBestPartSize(reader.nextInt());
            } else if (name.equals("fileBeginIndex") && reader.peek() != JsonToken.NULL) {
                obj.setFileBeginIndex(reader.nextLong());
            } else if (name.equals("fileID") && reader.peek() != JsonToken.NULL) {
                obj.setFileID(reader.nextString());
            } else if (name.equals("fileKey") && reader.peek() != JsonToken.NULL) {
                obj.setFileKey(reader.nextString());
            } else if (name.equals("fileName") && reader.peek() != JsonToken.NULL) {
                obj.setFileName(reader.nextString());
            } else if (name.equals("fileUrl") && reader.peek() != JsonToken.NULL) {
                obj.setFileUrl(reader.nextString());
            } else if (name.equals("partMd5") && reader.peek() != JsonToken.NULL) {
                obj.setPartMd5(reader.nextString());
            } else if (name.equals("partNum") && reader.peek() != JsonToken.NULL) {
                obj.setPartNum(reader.nextInt());
            } else if (name.equals("pathName") && reader.peek() != JsonToken.NULL) {
                obj.setPathName(reader.nextString());
            } else if (name.equals("uploadId") && reader.peek() != JsonToken.NULL) {
                obj.setUploadId(reader.nextString());
            } else {
                // This branch also handles a known name whose value is null, because the null-peek
                // test is part of each condition.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * When update is false, a new row is always created. When update is true, the fileID of the
     * given object is searched first, and the code falls back to copy if no row matches.
     */
    public static UploadFile copyOrUpdate(Realm realm, UploadFile object, boolean update, Map<RealmObject, RealmObject> cache) {
        UploadFile realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            // Reuse the existing row that has the same primary key, if any.
            Table table = realm.getTable(UploadFile.class);
            long pkColumnIndex = table.getPrimaryKey();
            // findFirstString returns -1 when no row in the primary key column holds this fileID.
            long rowIndex = table.findFirstString(pkColumnIndex, object.getFileID());
            if (rowIndex != -1) {
                realmObject = new UploadFileRealmProxy();
                realmObject.realm = realm;
                // A fresh proxy is bound to the found row, so an update overwrites that row
                // instead of adding a second one with the same key.
                realmObject.row = table.getRow(rowIndex);
                // The cache maps the source object to its managed counterpart. Both the update
                // path and copy record this pairing.
                cache.put(object, realmObject);
            } else {
                // With no matching row, the object is copied as new. The original update flag is
                // still passed on to copy.
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    // Null strings are stored as empty strings.
    public static UploadFile copy(Realm realm, UploadFile newObject, boolean update, Map<RealmObject, RealmObject> cache) {
        // The row is created and the cache entry is recorded before any field is written.
        UploadFile realmObject = realm.createObject(UploadFile.class);
        cache.put(newObject, realmObject);
        realmObject.setBestPartSize(newObject.getBestPartSize());
        realmObject.setFileBeginIndex(newObject.getFileBeginIndex());
        // Example: a source object whose fileID is null is stored with fileID "". Later
        // copyOrUpdate lookups for a null-keyed object would therefore not match this row by null.
        realmObject.setFileID(newObject.getFileID() != null ? newObject.getFileID() : "");
        realmObject.setFileKey(newObject.getFileKey() != null ? newObject.getFileKey() : "");
        realmObject.setFileName(newObject.getFileName() != null ? newObject.getFileName() : "");
        realmObject.setFileUrl(newObject.getFileUrl() != null ? newObject.getFileUrl() : "");
        realmObject.setPartMd5(newObject.getPartMd5() != null ? newObject.getPartMd5() : "");
        realmObject.setPartNum(newObject.getPartNum());
        realmObject.setPathName(newObject.getPathName() != null ? newObject.getPathName() : "");
        realmObject.setUploadId(newObject.getUploadId() != null ? newObject.getUploadId() : "");
        return realmObject;
    }

    // The primary key field is left as it is.
    static UploadFile update(Realm realm, UploadFile realmObject, UploadFile newObject, Map<RealmObject, RealmObject> cache) {
        // update writes every field except fileID, because the target row was chosen by that very
        // value.
        realmObject.setBestPartSize(newObject.getBestPartSize());
        realmObject.setFileBeginIndex(newObject.getFileBeginIndex());
        realmObject.setFileKey(newObject.getFileKey() != null ? newObject.getFileKey() : "");
        realmObject.setFileName(newObject.getFileName() != null ? newObject.getFileName() : "");
        realmObject.setFileUrl(newObject.getFileUrl() != null ? newObject.getFileUrl() : "");
        realmObject.setPartMd5(newObject.getPartMd5() != null ? newObject.getPartMd5() : "");
        realmObject.setPartNum(newObject.getPartNum());
        realmObject.setPathName(newObject.getPathName() != null ? newObject.getPathName() : "");
        realmObject.setUploadId(newObject.getUploadId() != null ? newObject.getUploadId() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object reports only this fixed text and reads no fields.
        if (!isValid()) {
            return "Invalid object";
        }
        // Output has the shape UploadFile =
        // [{bestPartSize:3},{fileBeginIndex:0},...,{uploadId:abc}], with null strings printed as
        // "null".
        StringBuilder stringBuilder = new StringBuilder("UploadFile = [");
        stringBuilder.append("{bestPartSize:");
        stringBuilder.append(getBestPartSize());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fileBeginIndex:");
        stringBuilder.append(getFileBeginIndex());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fileID:");
        stringBuilder.append(getFileID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fileKey:");
        stringBuilder.append(getFileKey());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fileName:");
        stringBuilder.append(getFileName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fileUrl:");
        stringBuilder.append(getFileUrl());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{partMd5:");
        stringBuilder.append(getPartMd5());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{partNum:");
        stringBuilder.append(getPartNum());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pathName:");
        stringBuilder.append(getPathName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uploadId:");
        stringBuilder.append(getUploadId());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash combines the Realm path, table name and row index, matching the three values
        // compared in equals. Two proxies for the same row therefore hash alike.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR with the high half folds the 64-bit row index into an int. For row index 5 the high
        // half is 0, so this adds 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another UploadFileRealmProxy can be equal. A plain UploadFile instance with
        // identical field values is never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;
        UploadFileRealmProxy aUploadFile = (UploadFileRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aUploadFile.realm.getPath();
        // Null-safe comparison: two null paths count as equal, and a null path against a non-null
        // one does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aUploadFile.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Equal path and table name with the same row index mean both proxies point at the same
        // stored row.
        if (row.getIndex() != aUploadFile.row.getIndex()) return false;

        return true;
    }

}
