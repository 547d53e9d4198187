/*
 * Maps Location to the LOCATION table for greenDAO. The ordinal of each property, its column in
 * createTable, its cursor offset in readEntity and its bind index minus one all follow one order.
 * bindValues writes an entity into a prepared insert or update statement, readEntity builds or
 * refills an entity from a row, and updateKeyAfterInsert stores the new row id in the entity. The
 * type column holds VideoTypeConverter's text form, converted on the way in and on the way out.
 */
package com.draritia.garrinix.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCATION".
 */
public class LocationDao extends AbstractDao<Location, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity Location.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, and it must agree with createTable's order
         * and readEntity's offsets. Id is the primary key and is stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VideoId = new Property(1, long.class, "videoId", false, "VIDEO_ID");
        public final static Property Time = new Property(2, long.class, "time", false, "TIME");
        public final static Property Lat = new Property(3, double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(4, double.class, "lon", false, "LON");
        public final static Property Speed = new Property(5, float.class, "speed", false, "SPEED");
        public final static Property Bearing = new Property(6, float.class, "bearing", false, "BEARING");
        public final static Property Distance = new Property(7, float.class, "distance", false, "DISTANCE");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        /**
         * Declared as String because the column holds the converter's text, while the entity field
         * is Video.Type.
         */
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
    }

    /**
     * Used in both directions: binding a type and reading one back.
     */
    private final VideoTypeConverter typeConverter = new VideoTypeConverter();

    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement succeeds on a database that already has the table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns backed by primitive fields are NOT NULL. ADDRESS and TYPE accept NULL to mirror
        // their nullable fields. AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VIDEO_ID\" INTEGER NOT NULL ," + // 1: videoId
                "\"TIME\" INTEGER NOT NULL ," + // 2: time
                "\"LAT\" REAL NOT NULL ," + // 3: lat
                "\"LON\" REAL NOT NULL ," + // 4: lon
                "\"SPEED\" REAL NOT NULL ," + // 5: speed
                "\"BEARING\" REAL NOT NULL ," + // 6: bearing
                "\"DISTANCE\" REAL NOT NULL ," + // 7: distance
                "\"ADDRESS\" TEXT," + // 8: address
                "\"TYPE\" TEXT);"); // 9: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, a missing table gives no error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Location entity) {
        // The statement is reused, so without clearing it a null address or type would leave the
        // previous entity's value bound instead of NULL.
        stmt.clearBindings();

        // A null id stays unbound, so the insert writes NULL there and SQLite assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes start at 1: column ordinal plus one.
        stmt.bindLong(2, entity.getVideoId());
        stmt.bindLong(3, entity.getTime());
        stmt.bindDouble(4, entity.getLat());
        stmt.bindDouble(5, entity.getLon());
        // The float is widened to double for the REAL column, so 0.1f is stored as about
        // 0.10000000149.
        stmt.bindDouble(6, entity.getSpeed());
        stmt.bindDouble(7, entity.getBearing());
        stmt.bindDouble(8, entity.getDistance());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }

        Video.Type type = entity.getType();
        if (type != null) {
            stmt.bindString(10, typeConverter.convertToDatabaseValue(type));
        }
    }

    /**
     * Same binding for the platform SQLiteStatement; both overloads must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Location entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVideoId());
        stmt.bindLong(3, entity.getTime());
        stmt.bindDouble(4, entity.getLat());
        stmt.bindDouble(5, entity.getLon());
        stmt.bindDouble(6, entity.getSpeed());
        stmt.bindDouble(7, entity.getBearing());
        stmt.bindDouble(8, entity.getDistance());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }

        Video.Type type = entity.getType();
        if (type != null) {
            stmt.bindString(10, typeConverter.convertToDatabaseValue(type));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset 0 of the entity's columns. A non-zero offset lets the row be read where its
        // columns start later in the cursor, as in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Location readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first. NOT NULL columns are read directly into
        // the primitive parameters.
        return new Location(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // videoId
                cursor.getLong(offset + 2), // time
                cursor.getDouble(offset + 3), // lat
                cursor.getDouble(offset + 4), // lon
                cursor.getFloat(offset + 5), // speed
                cursor.getFloat(offset + 6), // bearing
                cursor.getFloat(offset + 7), // distance
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // address
                cursor.isNull(offset + 9) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 9)) // type
        );
    }

    /**
     * Refills an existing instance, such as one already in the identity scope, with the same
     * column mapping as the constructor call above.
     */
    @Override
    public void readEntity(Cursor cursor, Location entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVideoId(cursor.getLong(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
        entity.setLat(cursor.getDouble(offset + 3));
        entity.setLon(cursor.getDouble(offset + 4));
        entity.setSpeed(cursor.getFloat(offset + 5));
        entity.setBearing(cursor.getFloat(offset + 6));
        entity.setDistance(cursor.getFloat(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 9)));
    }

    /**
     * The INTEGER PRIMARY KEY column is SQLite's rowid, so rowId is the new _id; storing it gives
     * the entity the key that later updates, deletes and the identity scope use.
     */
    @Override
    protected final Long updateKeyAfterInsert(Location entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Location entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Location entity) {
        // Unlike getKey, this dereferences the entity, so null throws.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to update existing rows by key.
        return true;
    }
}
