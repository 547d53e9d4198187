/*
 * Maps Video objects to rows of the VIDEO table and back through greenDAO's AbstractDao, with
 * createTable and dropTable managing the schema. bindValues writes the fields into statement
 * parameters 1 to 17 in column order, and the readEntity methods read them from cursor columns
 * offset+0 to offset+16. The type and the three Uri fields pass through converters to and from
 * TEXT, and null nullable fields are left unbound so their columns stay NULL. The column order in
 * createTable, the Properties ordinals, the bind indexes and the cursor offsets must all stay in
 * step, since each method relies on positions rather than names.
 */
package com.draritia.garrinix.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO".
 */
public class VideoDao extends AbstractDao<Video, Long> {

    /**
     * The SQL in createTable and dropTable spells out the same quoted name, so renaming the table
     * means changing those strings as well.
     */
    public static final String TABLENAME = "VIDEO";

    /**
     * Properties of entity Video.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's index in createTable and its cursor offset in
         * readEntity, and is one less than its bind index; StartAt is the primary key and lives in
         * the _id column.
         */
        public final static Property StartAt = new Property(0, long.class, "startAt", true, "_id");
        public final static Property GroupId = new Property(1, int.class, "groupId", false, "GROUP_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property StopAt = new Property(3, long.class, "stopAt", false, "STOP_AT");
        public final static Property Address = new Property(4, String.class, "address", false, "ADDRESS");
        public final static Property FilePath = new Property(5, String.class, "filePath", false, "FILE_PATH");
        public final static Property Uri = new Property(6, String.class, "uri", false, "URI");
        public final static Property ThumbnailUri = new Property(7, String.class, "thumbnailUri", false, "THUMBNAIL_URI");
        public final static Property SubtitlesUri = new Property(8, String.class, "subtitlesUri", false, "SUBTITLES_URI");
        public final static Property FileSize = new Property(9, long.class, "fileSize", false, "FILE_SIZE");
        /**
         * Stored as INTEGER, written as 1 or 0 and read back as true for any nonzero value.
         */
        public final static Property IsKept = new Property(10, boolean.class, "isKept", false, "IS_KEPT");
        public final static Property ImageCount = new Property(11, int.class, "imageCount", false, "IMAGE_COUNT");
        public final static Property LocationCount = new Property(12, int.class, "locationCount", false, "LOCATION_COUNT");
        public final static Property Distance = new Property(13, float.class, "distance", false, "DISTANCE");
        public final static Property YoutubeUrl = new Property(14, String.class, "youtubeUrl", false, "YOUTUBE_URL");
        /**
         * Boxed Double so that a missing start position can be kept as NULL, unlike the primitive
         * distance.
         */
        public final static Property LatStart = new Property(15, Double.class, "latStart", false, "LAT_START");
        public final static Property LonStart = new Property(16, Double.class, "lonStart", false, "LON_START");
    }

    /**
     * Turns Video.Type into the TEXT kept in TYPE and back.
     */
    private final VideoTypeConverter typeConverter = new VideoTypeConverter();
    /**
     * Each Uri column has its own converter instance, though all three are the same class.
     */
    private final UriTypeConverter uriConverter = new UriTypeConverter();
    private final UriTypeConverter thumbnailUriConverter = new UriTypeConverter();
    private final UriTypeConverter subtitlesUriConverter = new UriTypeConverter();


    public VideoDao(DaoConfig config) {
        super(config);
    }

    public VideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true yields CREATE TABLE IF NOT EXISTS "VIDEO" (...), which
        // does nothing when the table exists, while false makes SQLite fail in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL columns hold primitive fields that always get bound, and columns without it
        // hold object fields that may be null.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: startAt
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"TYPE\" TEXT," + // 2: type
                "\"STOP_AT\" INTEGER NOT NULL ," + // 3: stopAt
                "\"ADDRESS\" TEXT," + // 4: address
                "\"FILE_PATH\" TEXT," + // 5: filePath
                "\"URI\" TEXT," + // 6: uri
                "\"THUMBNAIL_URI\" TEXT," + // 7: thumbnailUri
                "\"SUBTITLES_URI\" TEXT," + // 8: subtitlesUri
                "\"FILE_SIZE\" INTEGER NOT NULL ," + // 9: fileSize
                "\"IS_KEPT\" INTEGER NOT NULL ," + // 10: isKept
                "\"IMAGE_COUNT\" INTEGER NOT NULL ," + // 11: imageCount
                "\"LOCATION_COUNT\" INTEGER NOT NULL ," + // 12: locationCount
                "\"DISTANCE\" REAL NOT NULL ," + // 13: distance
                "\"YOUTUBE_URL\" TEXT," + // 14: youtubeUrl
                "\"LAT_START\" REAL," + // 15: latStart
                "\"LON_START\" REAL);"); // 16: lonStart
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement is DROP TABLE "VIDEO", which SQLite rejects when the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Video entity) {
        // Statements are reused across entities, so without clearing, a null field would keep the
        // value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();
        // Parameters are 1-based: parameter n fills the column at ordinal n-1.
        stmt.bindLong(1, entity.getStartAt());
        stmt.bindLong(2, entity.getGroupId());

        Video.Type type = entity.getType();
        if (type != null) {
            // The enum is stored as the string its converter returns, not as its ordinal.
            stmt.bindString(3, typeConverter.convertToDatabaseValue(type));
        }
        stmt.bindLong(4, entity.getStopAt());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(5, address);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }

        Uri uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(7, uriConverter.convertToDatabaseValue(uri));
        }

        Uri thumbnailUri = entity.getThumbnailUri();
        if (thumbnailUri != null) {
            stmt.bindString(8, thumbnailUriConverter.convertToDatabaseValue(thumbnailUri));
        }

        Uri subtitlesUri = entity.getSubtitlesUri();
        if (subtitlesUri != null) {
            stmt.bindString(9, subtitlesUriConverter.convertToDatabaseValue(subtitlesUri));
        }
        stmt.bindLong(10, entity.getFileSize());
        // true becomes 1 and false becomes 0, matching the nonzero test in readEntity.
        stmt.bindLong(11, entity.getIsKept() ? 1L : 0L);
        stmt.bindLong(12, entity.getImageCount());
        stmt.bindLong(13, entity.getLocationCount());
        // The float distance is widened to double for binding and read back with getFloat.
        stmt.bindDouble(14, entity.getDistance());

        String youtubeUrl = entity.getYoutubeUrl();
        if (youtubeUrl != null) {
            stmt.bindString(15, youtubeUrl);
        }

        Double latStart = entity.getLatStart();
        if (latStart != null) {
            // Unboxing is done only after the null check, so a null latitude never throws here.
            stmt.bindDouble(16, latStart);
        }

        Double lonStart = entity.getLonStart();
        if (lonStart != null) {
            stmt.bindDouble(17, lonStart);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Video entity) {
        // Same binding as the DatabaseStatement overload but for Android's SQLiteStatement; the
        // two must change together or inserts would differ by path.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getStartAt());
        stmt.bindLong(2, entity.getGroupId());

        Video.Type type = entity.getType();
        if (type != null) {
            stmt.bindString(3, typeConverter.convertToDatabaseValue(type));
        }
        stmt.bindLong(4, entity.getStopAt());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(5, address);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }

        Uri uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(7, uriConverter.convertToDatabaseValue(uri));
        }

        Uri thumbnailUri = entity.getThumbnailUri();
        if (thumbnailUri != null) {
            stmt.bindString(8, thumbnailUriConverter.convertToDatabaseValue(thumbnailUri));
        }

        Uri subtitlesUri = entity.getSubtitlesUri();
        if (subtitlesUri != null) {
            stmt.bindString(9, subtitlesUriConverter.convertToDatabaseValue(subtitlesUri));
        }
        stmt.bindLong(10, entity.getFileSize());
        stmt.bindLong(11, entity.getIsKept() ? 1L : 0L);
        stmt.bindLong(12, entity.getImageCount());
        stmt.bindLong(13, entity.getLocationCount());
        stmt.bindDouble(14, entity.getDistance());

        String youtubeUrl = entity.getYoutubeUrl();
        if (youtubeUrl != null) {
            stmt.bindString(15, youtubeUrl);
        }

        Double latStart = entity.getLatStart();
        if (latStart != null) {
            stmt.bindDouble(16, latStart);
        }

        Double lonStart = entity.getLonStart();
        if (lonStart != null) {
            stmt.bindDouble(17, lonStart);
        }
    }

    /** @inheritdoc */
    @Override
    public Video readEntity(Cursor cursor, int offset) {
        // Builds a new Video by passing all 17 columns in order to its constructor; offset shifts
        // every read, so with offset 3 startAt comes from column 3 and lonStart from column 19.
        Video entity = new Video(
            cursor.getLong(offset + 0), // startAt
            cursor.getInt(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 2)), // type
            cursor.getLong(offset + 3), // stopAt
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // address
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filePath
            cursor.isNull(offset + 6) ? null : uriConverter.convertToEntityProperty(cursor.getString(offset + 6)), // uri
            cursor.isNull(offset + 7) ? null : thumbnailUriConverter.convertToEntityProperty(cursor.getString(offset + 7)), // thumbnailUri
            cursor.isNull(offset + 8) ? null : subtitlesUriConverter.convertToEntityProperty(cursor.getString(offset + 8)), // subtitlesUri
            cursor.getLong(offset + 9), // fileSize
            cursor.getShort(offset + 10) != 0, // isKept
            cursor.getInt(offset + 11), // imageCount
            cursor.getInt(offset + 12), // locationCount
            cursor.getFloat(offset + 13), // distance
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // youtubeUrl
            cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15), // latStart
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16) // lonStart
        );
        // Nullable columns come back as null and NOT NULL columns as primitives, mirroring what
        // bindValues wrote.
        return entity;
    }

     
    @Override
    public void readEntity(Cursor cursor, Video entity, int offset) {
        // Refreshes an existing object in place, setting every field including nulls so no stale
        // value survives.
        entity.setStartAt(cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getInt(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : typeConverter.convertToEntityProperty(cursor.getString(offset + 2)));
        entity.setStopAt(cursor.getLong(offset + 3));
        entity.setAddress(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFilePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUri(cursor.isNull(offset + 6) ? null : uriConverter.convertToEntityProperty(cursor.getString(offset + 6)));
        entity.setThumbnailUri(cursor.isNull(offset + 7) ? null : thumbnailUriConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setSubtitlesUri(cursor.isNull(offset + 8) ? null : subtitlesUriConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setFileSize(cursor.getLong(offset + 9));
        // Any nonzero stored value counts as kept.
        entity.setIsKept(cursor.getShort(offset + 10) != 0);
        entity.setImageCount(cursor.getInt(offset + 11));
        entity.setLocationCount(cursor.getInt(offset + 12));
        entity.setDistance(cursor.getFloat(offset + 13));
        entity.setYoutubeUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setLatStart(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
        entity.setLonStart(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read, so this works without building a whole Video.
        return cursor.getLong(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Video entity) {
        // A null entity yields a null key rather than throwing; otherwise startAt is boxed and
        // returned.
        if(entity != null) {
            return entity.getStartAt();
        } else {
            return null;
        }
    }

    @Override
    public final Long updateKeyAfterInsert(Video entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, SQLite uses it as the rowid, so rowId equals the
        // startAt that was bound and copying it back keeps the object and the row agreeing.
        entity.setStartAt(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(Video entity) {
        // Every call throws, so no caller can use this to test whether a Video already has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets the readEntity overload that takes an existing object refresh it in
        // place.
        return true;
    }
    
}
