/*
 * Maps the Asset model onto a Realm table named "class_Asset" with 27 columns, two of which link
 * to rows of the UploadFile table. Each overridden accessor reads or writes one column of the
 * bound row, finding the column index by name in the shared Realm.columnIndices map, so the table
 * must exist and that map must be filled before any accessor runs. The static methods cover the
 * table's lifecycle: initTable builds the schema, validateTable checks an existing one, and the
 * JSON readers and copyOrUpdate fill objects, recursing into UploadFileRealmProxy for linked
 * records. A cache map passed through copyOrUpdate, copy and update lets a linked object seen
 * twice be reused rather than copied again.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.soltevio.myshare.uploadservice.Asset;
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

/**
 * Subclass of Asset whose inherited realm and row fields bind it to one table row; it keeps no
 * field values of its own. copyOrUpdate below builds one by setting realm and row right after
 * construction. Both must be set before any accessor, hashCode or equals is called, since every
 * one of them dereferences them.
 */
public class AssetRealmProxy extends Asset 
{

    @Override
    public String getAssetID() {
        // Every scalar accessor follows this shape: the owning realm is checked first, then the
        // column index is found by the names "Asset" and the field name in Realm.columnIndices on
        // each call rather than held in this object.
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("assetID"));
    }

    @Override
    public void setAssetID(String value) {
        this.realm.checkIfValid();
        // Writes straight into the bound row, not a Java field, so any other proxy bound to the
        // same row reads the new value on its next get.
        this.row.setString(Realm.columnIndices.get("Asset").get("assetID"), value);
    }

    @Override
    public String getAssetType() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("assetType"));
    }

    @Override
    public void setAssetType(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("assetType"), value);
    }

    @Override
    public long getBitRate() {
        this.realm.checkIfValid();
        // Integer columns are read as Java long; bitRate, duration, height, size and the other
        // numeric fields all use getLong and setLong, with only state narrowed to int.
        return this.row.getLong(Realm.columnIndices.get("Asset").get("bitRate"));
    }

    @Override
    public void setBitRate(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("bitRate"), value);
    }

    @Override
    public String getCloudUri() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("cloudUri"));
    }

    @Override
    public void setCloudUri(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("cloudUri"), value);
    }

    @Override
    public String getDescription() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("description"));
    }

    @Override
    public void setDescription(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("description"), value);
    }

    @Override
    public long getDuration() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("duration"));
    }

    @Override
    public void setDuration(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("duration"), value);
    }

    @Override
    public boolean isFailure() {
        this.realm.checkIfValid();
        // The boolean column "failure" is read with getBoolean; its getter uses the isFailure form
        // rather than getFailure.
        return this.row.getBoolean(Realm.columnIndices.get("Asset").get("failure"));
    }

    @Override
    public void setFailure(boolean value) {
        this.realm.checkIfValid();
        this.row.setBoolean(Realm.columnIndices.get("Asset").get("failure"), value);
    }

    @Override
    public String getFolderID() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("folderID"));
    }

    @Override
    public void setFolderID(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("folderID"), value);
    }

    @Override
    public String getFullName() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("fullName"));
    }

    @Override
    public void setFullName(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("fullName"), value);
    }

    @Override
    public long getHeight() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("height"));
    }

    @Override
    public void setHeight(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("height"), value);
    }

    @Override
    public UploadFile getMediaUploadFile() {
        // A link column holds either no target or a row index into the class_UploadFile table; an
        // empty link maps to a Java null.
        if (this.row.isNullLink(Realm.columnIndices.get("Asset").get("mediaUploadFile"))) {
            return null;
        }
        else {
            // realm.get is given the UploadFile class and the stored row index, and returns an
            // UploadFile bound to that linked row.
            return this.realm.get(UploadFile.class, this.row.getLink(Realm.columnIndices.get("Asset").get("mediaUploadFile")));
        }
    }

    @Override
    public void setMediaUploadFile(UploadFile value) {
        // A null argument clears the link instead of storing anything.
        if (value == null) {
            this.row.nullifyLink(Realm.columnIndices.get("Asset").get("mediaUploadFile"));
            return;
        }
        // Only the target's row index is stored, so the argument must carry a row: value.row is
        // dereferenced here. The index is taken as a position in the class_UploadFile table.
        this.row.setLink(Realm.columnIndices.get("Asset").get("mediaUploadFile"), value.row.getIndex());
    }

    @Override
    public String getMobID() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("mobID"));
    }

    @Override
    public void setMobID(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("mobID"), value);
    }

    @Override
    public long getMsecCutLength() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("msecCutLength"));
    }

    @Override
    public void setMsecCutLength(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("msecCutLength"), value);
    }

    @Override
    public long getMsecTrimIn() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("msecTrimIn"));
    }

    @Override
    public void setMsecTrimIn(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("msecTrimIn"), value);
    }

    @Override
    public String getName() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("name"));
    }

    @Override
    public void setName(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("name"), value);
    }

    @Override
    public String getProxyFileFullName() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("proxyFileFullName"));
    }

    @Override
    public void setProxyFileFullName(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("proxyFileFullName"), value);
    }

    @Override
    public long getSize() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("size"));
    }

    @Override
    public void setSize(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("size"), value);
    }

    @Override
    public int getState() {
        this.realm.checkIfValid();
        // The column is an INTEGER (long) column; setState widens the int and this narrows it
        // back, so a value written by setState, e.g. 3, round-trips as 3L and then 3.
        return (int) this.row.getLong(Realm.columnIndices.get("Asset").get("state"));
    }

    @Override
    public void setState(int value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("state"), value);
    }

    @Override
    public String getThumbFullName() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("thumbFullName"));
    }

    @Override
    public void setThumbFullName(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("thumbFullName"), value);
    }

    @Override
    public String getThumbName() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("thumbName"));
    }

    @Override
    public void setThumbName(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("thumbName"), value);
    }

    @Override
    public long getThumbSize() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("thumbSize"));
    }

    @Override
    public void setThumbSize(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("thumbSize"), value);
    }

    @Override
    public UploadFile getThumbUploadFile() {
        // Same scheme as mediaUploadFile but on the thumbUploadFile column; both links target the
        // class_UploadFile table, and nothing here stops both from naming the same row.
        if (this.row.isNullLink(Realm.columnIndices.get("Asset").get("thumbUploadFile"))) {
            return null;
        }
        else {
            return this.realm.get(UploadFile.class, this.row.getLink(Realm.columnIndices.get("Asset").get("thumbUploadFile")));
        }
    }

    @Override
    public void setThumbUploadFile(UploadFile value) {
        if (value == null) {
            // Clearing works as for mediaUploadFile: null nullifies the link column.
            this.row.nullifyLink(Realm.columnIndices.get("Asset").get("thumbUploadFile"));
            return;
        }
        // Again only the row index of the argument's row is stored.
        this.row.setLink(Realm.columnIndices.get("Asset").get("thumbUploadFile"), value.row.getIndex());
    }

    @Override
    public String getThumbUri() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("thumbUri"));
    }

    @Override
    public void setThumbUri(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("thumbUri"), value);
    }

    @Override
    public long getTimeStamp() {
        this.realm.checkIfValid();
        return this.row.getLong(Realm.columnIndices.get("Asset").get("timeStamp"));
    }

    @Override
    public void setTimeStamp(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("timeStamp"), value);
    }

    @Override
    public String getTitle() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("title"));
    }

    @Override
    public void setTitle(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("title"), value);
    }

    @Override
    public String getUserID() {
        this.realm.checkIfValid();
        return this.row.getString(Realm.columnIndices.get("Asset").get("userID"));
    }

    @Override
    public void setUserID(String value) {
        this.realm.checkIfValid();
        this.row.setString(Realm.columnIndices.get("Asset").get("userID"), value);
    }

    @Override
    public long getWidth() {
        this.realm.checkIfValid();
        // width is the last of the 27 columns in the order initTable creates and getFieldNames
        // lists them.
        return this.row.getLong(Realm.columnIndices.get("Asset").get("width"));
    }

    @Override
    public void setWidth(long value) {
        this.realm.checkIfValid();
        this.row.setLong(Realm.columnIndices.get("Asset").get("width"), value);
    }

    /**
     * Creates the schema only when class_Asset is absent; an existing table is returned as found,
     * with no check of its columns, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_Asset")) {
            // hasTable just reported the table absent, and getTable is used to obtain it so the
            // columns below can be added to it.
            Table table = transaction.getTable("class_Asset");
            // Columns are added in the same order as getFieldNames lists them, 27 in all, the
            // exact count validateTable later demands.
            table.addColumn(ColumnType.STRING, "assetID");
            table.addColumn(ColumnType.STRING, "assetType");
            table.addColumn(ColumnType.INTEGER, "bitRate");
            table.addColumn(ColumnType.STRING, "cloudUri");
            table.addColumn(ColumnType.STRING, "description");
            table.addColumn(ColumnType.INTEGER, "duration");
            table.addColumn(ColumnType.BOOLEAN, "failure");
            table.addColumn(ColumnType.STRING, "folderID");
            table.addColumn(ColumnType.STRING, "fullName");
            table.addColumn(ColumnType.INTEGER, "height");
            // addColumnLink needs its target table to exist, so the UploadFile schema is created
            // first when it is not present.
            if (!transaction.hasTable("class_UploadFile")) {
                UploadFileRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "mediaUploadFile", transaction.getTable("class_UploadFile"));
            table.addColumn(ColumnType.STRING, "mobID");
            table.addColumn(ColumnType.INTEGER, "msecCutLength");
            table.addColumn(ColumnType.INTEGER, "msecTrimIn");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.STRING, "proxyFileFullName");
            table.addColumn(ColumnType.INTEGER, "size");
            table.addColumn(ColumnType.INTEGER, "state");
            table.addColumn(ColumnType.STRING, "thumbFullName");
            table.addColumn(ColumnType.STRING, "thumbName");
            table.addColumn(ColumnType.INTEGER, "thumbSize");
            if (!transaction.hasTable("class_UploadFile")) {
                UploadFileRealmProxy.initTable(transaction);
            }
            // The second link column targets the same class_UploadFile table as mediaUploadFile.
            table.addColumnLink(ColumnType.LINK, "thumbUploadFile", transaction.getTable("class_UploadFile"));
            table.addColumn(ColumnType.STRING, "thumbUri");
            table.addColumn(ColumnType.INTEGER, "timeStamp");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "userID");
            table.addColumn(ColumnType.INTEGER, "width");
            // assetID is both indexed and made the primary key; copyOrUpdate depends on
            // table.getPrimaryKey returning this column to find an existing row by assetID.
            table.setIndex(table.getColumnIndex("assetID"));
            table.setPrimaryKey("assetID");
            return table;
        }
        // Existing table path: returned as is, even if its columns differ from those above.
        return transaction.getTable("class_Asset");
    }

    /**
     * Does nothing when class_Asset is absent; otherwise it throws IllegalStateException at the
     * first mismatch in column count, name, type or link target table.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Asset")) {
            Table table = transaction.getTable("class_Asset");
            // The count must be exactly 27, so a table with every expected column plus one extra
            // still fails here.
            if (table.getColumnCount() != 27) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Builds a name-to-type map from positions 0 to 26, so the checks below go by name and
            // do not depend on the order the columns sit in; the bound equals the count checked
            // above.
            for (long i = 0; i < 27; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Each field is checked twice, first for presence and then for type; the message names
            // the Java type the field expects, such as 'String' for a STRING column.
            if (!columnTypes.containsKey("assetID")) {
                throw new IllegalStateException("Missing column 'assetID'");
            }
            if (columnTypes.get("assetID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'assetID'");
            }
            if (!columnTypes.containsKey("assetType")) {
                throw new IllegalStateException("Missing column 'assetType'");
            }
            if (columnTypes.get("assetType") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'assetType'");
            }
            if (!columnTypes.containsKey("bitRate")) {
                throw new IllegalStateException("Missing column 'bitRate'");
            }
            if (columnTypes.get("bitRate") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'bitRate'");
            }
            if (!columnTypes.containsKey("cloudUri")) {
                throw new IllegalStateException("Missing column 'cloudUri'");
            }
            if (columnTypes.get("cloudUri") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'cloudUri'");
            }
            if (!columnTypes.containsKey("description")) {
                throw new IllegalStateException("Missing column 'description'");
            }
            if (columnTypes.get("description") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'description'");
            }
            if (!columnTypes.containsKey("duration")) {
                throw new IllegalStateException("Missing column 'duration'");
            }
            if (columnTypes.get("duration") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'duration'");
            }
            if (!columnTypes.containsKey("failure")) {
                throw new IllegalStateException("Missing column 'failure'");
            }
            if (columnTypes.get("failure") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'failure'");
            }
            if (!columnTypes.containsKey("folderID")) {
                throw new IllegalStateException("Missing column 'folderID'");
            }
            if (columnTypes.get("folderID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'folderID'");
            }
            if (!columnTypes.containsKey("fullName")) {
                throw new IllegalStateException("Missing column 'fullName'");
            }
            if (columnTypes.get("fullName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'fullName'");
            }
            if (!columnTypes.containsKey("height")) {
                throw new IllegalStateException("Missing column 'height'");
            }
            if (columnTypes.get("height") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'height'");
            }
            if (!columnTypes.containsKey("mediaUploadFile")) {
                throw new IllegalStateException("Missing column 'mediaUploadFile'");
            }
            // A link field must be a LINK column, and its message names the linked model,
            // 'UploadFile'.
            if (columnTypes.get("mediaUploadFile") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'UploadFile' for column 'mediaUploadFile'");
            }
            // The target table must exist as well; a missing class_UploadFile fails here with the
            // column named in the message.
            if (!transaction.hasTable("class_UploadFile")) {
                throw new IllegalStateException("Missing table 'class_UploadFile' for column 'mediaUploadFile'");
            }
            if (!columnTypes.containsKey("mobID")) {
                throw new IllegalStateException("Missing column 'mobID'");
            }
            if (columnTypes.get("mobID") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'mobID'");
            }
            if (!columnTypes.containsKey("msecCutLength")) {
                throw new IllegalStateException("Missing column 'msecCutLength'");
            }
            if (columnTypes.get("msecCutLength") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'msecCutLength'");
            }
            if (!columnTypes.containsKey("msecTrimIn")) {
                throw new IllegalStateException("Missing column 'msecTrimIn'");
            }
            if (columnTypes.get("msecTrimIn") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'msecTrimIn'");
            }
            if (!columnTypes.containsKey("name")) {
                throw new IllegalStateException("Missing column 'name'");
            }
            if (columnTypes.get("name") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'name'");
            }
            if (!columnTypes.containsKey("proxyFileFullName")) {
                throw new IllegalStateException("Missing column 'proxyFileFullName'");
            }
            if (columnTypes.get("proxyFileFullName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'proxyFileFullName'");
            }
            if (!columnTypes.containsKey("size")) {
                throw new IllegalStateException("Missing column 'size'");
            }
            if (columnTypes.get("size") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'size'");
            }
            if (!columnTypes.containsKey("state")) {
                throw new IllegalStateException("Missing column 'state'");
            }
            if (columnTypes.get("state") != ColumnType.INTEGER) {
                // state is an int in Java but must still be stored as an INTEGER column, the same
                // type as the long fields.
                throw new IllegalStateException("Invalid type 'int' for column 'state'");
            }
            if (!columnTypes.containsKey("thumbFullName")) {
                throw new IllegalStateException("Missing column 'thumbFullName'");
            }
            if (columnTypes.get("thumbFullName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'thumbFullName'");
            }
            if (!columnTypes.containsKey("thumbName")) {
                throw new IllegalStateException("Missing column 'thumbName'");
            }
            if (columnTypes.get("thumbName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'thumbName'");
            }
            if (!columnTypes.containsKey("thumbSize")) {
                throw new IllegalStateException("Missing column 'thumbSize'");
            }
            if (columnTypes.get("thumbSize") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'thumbSize'");
            }
            if (!columnTypes.containsKey("thumbUploadFile")) {
                throw new IllegalStateException("Missing column 'thumbUploadFile'");
            }
            if (columnTypes.get("thumbUploadFile") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'UploadFile' for column 'thumbUploadFile'");
            }
            // Same target-table check for the second link column.
            if (!transaction.hasTable("class_UploadFile")) {
                throw new IllegalStateException("Missing table 'class_UploadFile' for column 'thumbUploadFile'");
            }
            if (!columnTypes.containsKey("thumbUri")) {
                throw new IllegalStateException("Missing column 'thumbUri'");
            }
            if (columnTypes.get("thumbUri") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'thumbUri'");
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
            if (!columnTypes.containsKey("width")) {
                throw new IllegalStateException("Missing column 'width'");
            }
            // width is the last check; a table that reaches the end of this block passes.
            if (columnTypes.get("width") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'width'");
            }
        }
    }

    /**
     * The 27 field names in column order, matching the names initTable gives its columns and
     * validateTable looks up.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("assetID", "assetType", "bitRate", "cloudUri", "description", "duration", "failure", "folderID", "fullName", "height", "mediaUploadFile", "mobID", "msecCutLength", "msecTrimIn", "name", "proxyFileFullName", "size", "state", "thumbFullName", "thumbName", "thumbSize", "thumbUploadFile", "thumbUri", "timeStamp", "title", "userID", "width");
    }

    /**
     * Copies values from a parsed JSON object into obj through its setters. Each key is applied
     * only when present and not JSON null, because isNull is true in both cases, so absent keys
     * leave obj's current values in place. Keys are read in a fixed order regardless of their
     * order in the JSON text.
     */
    public static void populateUsingJsonObject(Asset obj, JSONObject json) throws JSONException 
    {
        // A standalone object has no realm; this flag decides whether nested UploadFile values
        // become plain objects or new rows in obj's realm.
        boolean standalone = (obj.realm == null);
        if (!json.isNull("assetID")) {
            obj.setAssetID(json.getString("assetID"));
        }
        if (!json.isNull("assetType")) {
            obj.setAssetType(json.getString("assetType"));
        }
        if (!json.isNull("bitRate")) {
            obj.setBitRate(json.getLong("bitRate"));
        }
        if (!json.isNull("cloudUri")) {
            obj.setCloudUri(json.getString("cloudUri"));
        }
        if (!json.isNull("description")) {
            obj.setDescription(json.getString("description"));
        }
        if (!json.isNull("duration")) {
            obj.setDuration(json.getLong("duration"));
        }
        if (!json.isNull("failure")) {
            obj.setFailure(json.getBoolean("failure"));
        }
        if (!json.isNull("folderID")) {
            obj.setFolderID(json.getString("folderID"));
        }
        if (!json.isNull("fullName")) {
            obj.setFullName(json.getString("fullName"));
        }
        if (!json.isNull("height")) {
            obj.setHeight(json.getLong("height"));
        }
        if (!json.isNull("mediaUploadFile")) {
            UploadFile mediaUploadFileObj;
            // A new UploadFile is made for each nested value; in the managed case createObject
            // adds a row on every call, so importing the same JSON twice adds two UploadFile rows
            // rather than reusing one.
            if (standalone) 
            {
                mediaUploadFileObj = new UploadFile();
            } else {
                mediaUploadFileObj = obj.realm.createObject(UploadFile.class);
            }
            // The nested object is filled before it is linked, so the link is set to an UploadFile
            // that already holds its values.
            UploadFileRealmProxy.populateUsingJsonObject(mediaUploadFileObj, json.getJSONObject("mediaUploadFile"));
            obj.setMediaUploadFile(mediaUploadFileObj);
        }
        if (!json.isNull("mobID")) {
            obj.setMobID(json.getString("mobID"));
        }
        if (!json.isNull("msecCutLength")) {
            obj.setMsecCutLength(json.getLong("msecCutLength"));
        }
        if (!json.isNull("msecTrimIn")) {
            obj.setMsecTrimIn(json.getLong("msecTrimIn"));
        }
        if (!json.isNull("name")) {
            obj.setName(json.getString("name"));
        }
        if (!json.isNull("proxyFileFullName")) {
            obj.setProxyFileFullName(json.getString("proxyFileFullName"));
        }
        if (!json.isNull("size")) {
            obj.setSize(json.getLong("size"));
        }
        if (!json.isNull("state")) {
            // state is read with getInt, matching the int parameter of setState.
            obj.setState(json.getInt("state"));
        }
        if (!json.isNull("thumbFullName")) {
            obj.setThumbFullName(json.getString("thumbFullName"));
        }
        if (!json.isNull("thumbName")) {
            obj.setThumbName(json.getString("thumbName"));
        }
        if (!json.isNull("thumbSize")) {
            obj.setThumbSize(json.getLong("thumbSize"));
        }
        if (!json.isNull("thumbUploadFile")) {
            UploadFile thumbUploadFileObj;
            // Same standalone-or-managed choice as mediaUploadFile, giving the thumb link its own
            // UploadFile even if both JSON values are identical.
            if (standalone) 
            {
                thumbUploadFileObj = new UploadFile();
            } else {
                thumbUploadFileObj = obj.realm.createObject(UploadFile.class);
            }
            UploadFileRealmProxy.populateUsingJsonObject(thumbUploadFileObj, json.getJSONObject("thumbUploadFile"));
            obj.setThumbUploadFile(thumbUploadFileObj);
        }
        if (!json.isNull("thumbUri")) {
            obj.setThumbUri(json.getString("thumbUri"));
        }
        if (!json.isNull("timeStamp")) {
            obj.setTimeStamp(json.getLong("timeStamp"));
        }
        if (!json.isNull("title")) {
            obj.setTitle(json.getString("title"));
        }
        if (!json.isNull("userID")) {
            obj.setUserID(json.getString("userID"));
        }
        if (!json.isNull("width")) {
            // width is the last key read; keys not in this list are ignored, since the method only
            // asks for known names.
            obj.setWidth(json.getLong("width"));
        }
    }

    /**
     * Reads one JSON object from a streaming reader into obj; the reader must be positioned at
     * that object's opening brace, since beginObject is called first. Keys may come in any order,
     * and each one is matched against the 27 field names as it is read.
     */
    public static void populateUsingJsonStream(Asset obj, JsonReader reader) throws IOException 
    {
        boolean standalone = (obj.realm == null);
        // Opens the object; each pass of the loop below consumes exactly one name and its value.
        reader.beginObject();
        while (reader.hasNext()){
            String name = reader.nextName();
            // A name matches only if its value is not JSON null; a null value for a known key
            // falls to the final else, so "title": null leaves title unchanged rather than
            // clearing it.
            if (name.equals("assetID") && reader.peek() != JsonToken.NULL) {
                obj.setAssetID(reader.nextString());
            } else if (name.equals("assetType") && reader.peek() != JsonToken.NULL) {
                obj.setAssetType(reader.nextString());
            } else if (name.equals("bitRate") && reader.peek() != JsonToken.NULL) {
                obj.setBitRate(reader.nextLong());
            } else if (name.equals("cloudUri") && reader.peek() != JsonToken.NULL) {
                obj.setCloudUri(reader.nextString());
            } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
                obj.setDescription(reader.nextString());
            } else if (name.equals("duration") && reader.peek() != JsonToken.NULL) {
                obj.setDuration(reader.nextLong());
            } else if (name.equals("failure") && reader.peek() != JsonToken.NULL) {
                obj.setFailure(reader.nextBoolean());
            } else if (name.equals("folderID") && reader.peek() != JsonToken.NULL) {
                obj.setFolderID(reader.nextString());
            } else if (name.equals("fullName") && reader.peek() != JsonToken.NULL) {
                obj.setFullName(reader.nextString());
            } else if (name.equals("height") && reader.peek() != JsonToken.NULL) {
                obj.setHeight(reader.nextLong());
            } else if (name.equals("mediaUploadFile") && reader.peek() != JsonToken.NULL) {
                UploadFile mediaUploadFileObj;
                if (standalone) 
                {
                    mediaUploadFileObj = new UploadFile();
                } else {
                    mediaUploadFileObj = obj.realm.createObject(UploadFile.class);
                }
                // The reader is handed over positioned at the nested value, and reading resumes
                // here at the next name of this object.
                UploadFileRealmProxy.populateUsingJsonStream(mediaUploadFileObj, reader);
                obj.setMediaUploadFile(mediaUploadFileObj);
            } else if (name.equals("mobID") && reader.peek() != JsonToken.NULL) {
                obj.setMobID(reader.nextString());
            } else if (name.equals("msecCutLength") && reader.peek() != JsonToken.NULL) {
                obj.setMsecCutLength(reader.nextLong());
            } else if (name.equals("msecTrimIn") && reader.peek() != JsonToken.NULL) {
                obj.setMsecTrimIn(reader.nextLong());
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName(reader.nextString());
            } else if (name.equals("proxyFileFullName") && reader.peek() != JsonToken.NULL) {
                obj.setProxyFileFullName(reader.nextString());
            } else if (name.equals("size") && reader.peek() != JsonToken.NULL) {
                obj.setSize(reader.nextLong());
            } else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
                // state is read with nextInt to match setState's int parameter.
                obj.setState(reader.nextInt());
            } else if (name.equals("thumbFullName") && reader.peek() != JsonToken.NULL) {
                obj.setThumbFullName(reader.nextString());
            } else if (name.equals("thumbName") && reader.peek() != JsonToken.NULL) {
                obj.setThumbName(reader.nextString());
            } else if (name.equals("thumbSize") && reader.peek() != JsonToken.NULL) {
                obj.setThumbSize(reader.nextLong());
            } else if (name.equals("thumbUploadFile") && reader.peek() != JsonToken.NULL) {
                UploadFile thumbUploadFileObj;
                if (standalone) 
                {
                    thumbUploadFileObj = new UploadFile();
                } else {
                    thumbUploadFileObj = obj.realm.createObject(UploadFile.class);
                }
                // Same hand-over for the thumb link's nested value.
                UploadFileRealmProxy.populateUsingJsonStream(thumbUploadFileObj, reader);
                obj.setThumbUploadFile(thumbUploadFileObj);
            } else if (name.equals("thumbUri") && reader.peek() != JsonToken.NULL) {
                obj.setThumbUri(reader.nextString());
            } else if (name.equals("timeStamp") && reader.peek() != JsonToken.NULL) {
                obj.setTimeStamp(reader.nextLong());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle(reader.nextString());
            } else if (name.equals("userID") && reader.peek() != JsonToken.NULL) {
                obj.setUserID(reader.nextString());
            } else if (name.equals("width") && reader.peek() != JsonToken.NULL) {
                obj.setWidth(reader.nextLong());
            } else {
                // Unknown names and known names with null values land here; skipValue consumes the
                // value so the next pass starts at a name, and without it nextName would fail on a
                // value.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, leaving the reader just after this object for the caller.
        reader.endObject();
    }

    /**
     * With update true, looks for an existing row whose assetID equals the source's and overwrites
     * it; when update is false or no row matches, a new row is created through copy. The cache
     * records each source object against its managed result.
     */
    public static Asset copyOrUpdate(Realm realm, Asset object, boolean update, Map<RealmObject,RealmObject> cache) 
    {
        Asset realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) 
        {
            // The primary key column is the assetID column set by initTable.
            Table table = realm.getTable(Asset.class);
            long pkColumnIndex = table.getPrimaryKey();
            // findFirstString returns -1 when no row matches, e.g. a source assetID "a1" absent
            // from the table gives -1, canUpdate turns false, and the call goes to copy.
            long rowIndex = table.findFirstString(pkColumnIndex, object.getAssetID());
            if (rowIndex != -1L) 
            {
                // Wraps the found row in a new proxy by setting realm and row directly.
                realmObject = new AssetRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                // The mapping is cached before update runs, so a link reached during the update
                // that points back at this source resolves to this managed object.
                cache.put(object, realmObject);
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) 
        {
            return update(realm, realmObject, object, cache);
        } else {
            // copy receives the original update flag, so nested UploadFile links can still be
            // matched by their own keys.
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Always creates a new row and copies every field of newObject into it; it is also reached
     * from copyOrUpdate when no existing row matches.
     */
    public static Asset copy(Realm realm, Asset newObject, boolean update, Map<RealmObject,RealmObject> cache) 
    {
        Asset realmObject = realm.createObject(Asset.class);
        // Cached right after creation and before any link is copied, so a link chain that returns
        // to newObject finds this row instead of creating another.
        cache.put(newObject, realmObject);
        // Null strings are stored as empty strings, e.g. a null assetID becomes ""; numbers and
        // booleans are copied as they are.
        realmObject.setAssetID(newObject.getAssetID() != null ? newObject.getAssetID() : "");
        realmObject.setAssetType(newObject.getAssetType() != null ? newObject.getAssetType() : "");
        realmObject.setBitRate(newObject.getBitRate());
        realmObject.setCloudUri(newObject.getCloudUri() != null ? newObject.getCloudUri() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setDuration(newObject.getDuration());
        realmObject.setFailure(newObject.isFailure());
        realmObject.setFolderID(newObject.getFolderID() != null ? newObject.getFolderID() : "");
        realmObject.setFullName(newObject.getFullName() != null ? newObject.getFullName() : "");
        realmObject.setHeight(newObject.getHeight());
        // A null link is left untouched, so the new row keeps an empty link.
        UploadFile mediaUploadFileObj = newObject.getMediaUploadFile();
        if (mediaUploadFileObj != null) 
        {
            // A cache hit means this source UploadFile was already copied in this call tree;
            // reusing that result keeps two references to one source object as one row.
            UploadFile cachemediaUploadFile = (UploadFile) cache.get(mediaUploadFileObj);
            if (cachemediaUploadFile != null) 
            {
                realmObject.setMediaUploadFile(cachemediaUploadFile);
            } else {
                // Otherwise the linked object is copied or updated through
                // UploadFileRealmProxy.copyOrUpdate with the same update flag and cache.
                realmObject.setMediaUploadFile(UploadFileRealmProxy.copyOrUpdate(realm, mediaUploadFileObj, update, cache));
            }
        }
        realmObject.setMobID(newObject.getMobID() != null ? newObject.getMobID() : "");
        realmObject.setMsecCutLength(newObject.getMsecCutLength());
        realmObject.setMsecTrimIn(newObject.getMsecTrimIn());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setProxyFileFullName(newObject.getProxyFileFullName() != null ? newObject.getProxyFileFullName() : "");
        realmObject.setSize(newObject.getSize());
        realmObject.setState(newObject.getState());
        realmObject.setThumbFullName(newObject.getThumbFullName() != null ? newObject.getThumbFullName() : "");
        realmObject.setThumbName(newObject.getThumbName() != null ? newObject.getThumbName() : "");
        realmObject.setThumbSize(newObject.getThumbSize());
        UploadFile thumbUploadFileObj = newObject.getThumbUploadFile();
        if (thumbUploadFileObj != null) 
        {
            UploadFile cachethumbUploadFile = (UploadFile) cache.get(thumbUploadFileObj);
            if (cachethumbUploadFile != null) 
            {
                realmObject.setThumbUploadFile(cachethumbUploadFile);
            } else {
                // Same cache-first handling for the thumb link; if the thumb and media links share
                // one source UploadFile, the second finds it in the cache.
                realmObject.setThumbUploadFile(UploadFileRealmProxy.copyOrUpdate(realm, thumbUploadFileObj, update, cache));
            }
        }
        realmObject.setThumbUri(newObject.getThumbUri() != null ? newObject.getThumbUri() : "");
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setUserID(newObject.getUserID() != null ? newObject.getUserID() : "");
        realmObject.setWidth(newObject.getWidth());
        return realmObject;
    }

    /**
     * Overwrites every column of an existing row except assetID, which already equals the source's
     * value because the row was found by it. Strings follow copy's rule, null becoming "".
     */
    static Asset update(Realm realm, Asset realmObject, Asset newObject, Map<RealmObject, RealmObject> cache) 
    {
        realmObject.setAssetType(newObject.getAssetType() != null ? newObject.getAssetType() : "");
        realmObject.setBitRate(newObject.getBitRate());
        realmObject.setCloudUri(newObject.getCloudUri() != null ? newObject.getCloudUri() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setDuration(newObject.getDuration());
        realmObject.setFailure(newObject.isFailure());
        realmObject.setFolderID(newObject.getFolderID() != null ? newObject.getFolderID() : "");
        realmObject.setFullName(newObject.getFullName() != null ? newObject.getFullName() : "");
        realmObject.setHeight(newObject.getHeight());
        // Unlike copy, a null link here clears the row's existing link, so the row ends up
        // matching the source exactly.
        UploadFile mediaUploadFileObj = newObject.getMediaUploadFile();
        if (mediaUploadFileObj != null) 
        {
            UploadFile cachemediaUploadFile = (UploadFile) cache.get(mediaUploadFileObj);
            if (cachemediaUploadFile != null) 
            {
                realmObject.setMediaUploadFile(cachemediaUploadFile);
            } else {
                // Nested objects are always copied with update true, so a linked UploadFile may
                // replace the values of an existing UploadFile row instead of adding one.
                realmObject.setMediaUploadFile(UploadFileRealmProxy.copyOrUpdate(realm, mediaUploadFileObj, true, cache));
            }
        } else {
            realmObject.setMediaUploadFile(null);
        }
        realmObject.setMobID(newObject.getMobID() != null ? newObject.getMobID() : "");
        realmObject.setMsecCutLength(newObject.getMsecCutLength());
        realmObject.setMsecTrimIn(newObject.getMsecTrimIn());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setProxyFileFullName(newObject.getProxyFileFullName() != null ? newObject.getProxyFileFullName() : "");
        realmObject.setSize(newObject.getSize());
        realmObject.setState(newObject.getState());
        realmObject.setThumbFullName(newObject.getThumbFullName() != null ? newObject.getThumbFullName() : "");
        realmObject.setThumbName(newObject.getThumbName() != null ? newObject.getThumbName() : "");
        realmObject.setThumbSize(newObject.getThumbSize());
        UploadFile thumbUploadFileObj = newObject.getThumbUploadFile();
        if (thumbUploadFileObj != null) 
        {
            UploadFile cachethumbUploadFile = (UploadFile) cache.get(thumbUploadFileObj);
            if (cachethumbUploadFile != null) 
            {
                realmObject.setThumbUploadFile(cachethumbUploadFile);
            } else {
                realmObject.setThumbUploadFile(UploadFileRealmProxy.copyOrUpdate(realm, thumbUploadFileObj, true, cache));
            }
        } else {
            // Null clears the thumb link, as for mediaUploadFile above.
            realmObject.setThumbUploadFile(null);
        }
        realmObject.setThumbUri(newObject.getThumbUri() != null ? newObject.getThumbUri() : "");
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setUserID(newObject.getUserID() != null ? newObject.getUserID() : "");
        realmObject.setWidth(newObject.getWidth());
        return realmObject;
    }

    @Override
    public String toString() 
    {
        // An invalid object returns a fixed text without reading any column.
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("Asset = [");
        // Produces text of the form "Asset = [{assetID:a1},{assetType:video},...]" with a comma
        // between entries; link fields print only "UploadFile" or "null" and never the linked
        // object's own fields.
        stringBuilder.append("{" + "assetID:")
                .append(getAssetID())
                .append("}")
        .append(",")
        .append("{" + "assetType:")
                .append(getAssetType())
                .append("}")
        .append(",")
        .append("{" + "bitRate:")
                .append(getBitRate())
                .append("}")
        .append(",")
        .append("{" + "cloudUri:")
                .append(getCloudUri())
                .append("}")
        .append(",")
        .append("{" + "description:")
                .append(getDescription())
                .append("}")
        .append(",")
        .append("{" + "duration:")
                .append(getDuration())
                .append("}")
        .append(",")
        .append("{" + "failure:")
                .append(isFailure())
                .append("}")
        .append(",")
        .append("{" + "folderID:")
                .append(getFolderID())
                .append("}")
        .append(",")
        .append("{" + "fullName:")
                .append(getFullName())
                .append("}")
        .append(",")
        .append("{" + "height:")
                .append(getHeight())
                .append("}")
        .append(",")
        .append("{" + "mediaUploadFile:")
                .append(getMediaUploadFile() != null ? "UploadFile" : "null")
                .append("}")
        .append(",")
        .append("{" + "mobID:")
                .append(getMobID())
                .append("}")
        .append(",")
        .append("{" + "msecCutLength:")
                .append(getMsecCutLength())
                .append("}")
        .append(",")
        .append("{" + "msecTrimIn:")
                .append(getMsecTrimIn())
                .append("}")
        .append(",")
        .append("{" + "name:")
                .append(getName())
                .append("}")
        .append(",")
        .append("{" + "proxyFileFullName:")
                .append(getProxyFileFullName())
                .append("}")
        .append(",")
        .append("{" + "size:")
                .append(getSize())
                .append("}")
        .append(",")
        .append("{" + "state:")
                .append(getState())
                .append("}")
        .append(",")
        .append("{" + "thumbFullName:")
                .append(getThumbFullName())
                .append("}")
        .append(",")
        .append("{" + "thumbName:")
                .append(getThumbName())
                .append("}")
        .append(",")
        .append("{" + "thumbSize:")
                .append(getThumbSize())
                .append("}")
        .append(",")
        .append("{" + "thumbUploadFile:")
                .append(getThumbUploadFile() != null ? "UploadFile" : "null")
                .append("}")
        .append(",")
        .append("{" + "thumbUri:")
                .append(getThumbUri())
                .append("}")
        .append(",")
        .append("{" + "timeStamp:")
                .append(getTimeStamp())
                .append("}")
        .append(",")
        .append("{" + "title:")
                .append(getTitle())
                .append("}")
        .append(",")
        .append("{" + "userID:")
                .append(getUserID())
                .append("}")
        .append(",")
        .append("{" + "width:")
                .append(getWidth())
                .append("}")
        
        .append("]");
        // The result is built from the getters, so each field read goes through the same realm
        // check as a direct get.
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash combines realm path, table name and row index, the same three values equals
        // compares, so equal proxies always get equal hashes.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Starts from 17 and folds in each part with a factor of 31; a null path or table name
        // adds 0.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR of its halves, e.g. row 5 gives 5 ^ 0 = 5,
        // and row 2^32 gives (2^32 ^ 1) cast to int, which is 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) 
    {
        if (this == o) return true;
        // Requires the exact same runtime class, so a proxy never equals a plain Asset or any
        // subclass even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;

        AssetRealmProxy aAsset = (AssetRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aAsset.realm.getPath();
        // Null-aware path comparison: two null paths count as equal, one null path does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAsset.row.getTable().getName();
        // The table names must match the same way, nulls included.
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Equality is by row position, not by field values: two separately built proxies on the
        // same row of the same realm are equal, while two rows holding identical data are not.
        if (row.getIndex() != aAsset.row.getIndex()) return false;

        return true;
    }

}
