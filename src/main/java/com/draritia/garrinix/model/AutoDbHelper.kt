/*
 * Upgrades the greenDAO database schema when the open helper finds an older version. onUpgrade
 * takes one of two paths. For versions below 12 it wipes and recreates every table. Otherwise it
 * runs each registered Migration newer than the old version, in ascending version order.
 * Migration13 rebuilds the VIDEO table by moving it aside, recreating tables and copying rows back
 * as Video entities. migrate is a generic path whose steps must run in order: copy shared columns
 * into _TEMP tables, drop and recreate all tables, then copy shared columns back; getColumns
 * decides which columns count as shared.
 */
package com.draritia.garrinix.model

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draritia.garrinix.App
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.StringUtils
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.internal.DaoConfig

/**
 * Open helper whose onUpgrade replaces greenDAO's default upgrade; the context is passed on to
 * Migration13 so it can compare file paths with the package name.
 */
class AutoDbHelper(val context: Context, name: String) : DaoMaster.OpenHelper(context, name) {

    /**
     * For each DAO, creates TABLE_TEMP with only the entity columns that also exist in the current
     * table, then copies those columns' rows into it. Example: if VIDEO has _id (long, primary
     * key) and TYPE (String) and both exist, this runs CREATE TABLE VIDEO_TEMP (_id INTEGER
     * PRIMARY KEY,TYPE TEXT); and then INSERT INTO VIDEO_TEMP (_id,TYPE) SELECT _id,TYPE FROM
     * VIDEO;
     */
    private fun generateTempTables(db: Database, vararg daoClasses: Class<out AbstractDao<*, *>>) {
        for (daoClass in daoClasses) {
            val daoConfig = DaoConfig(db, daoClass)
            val tableName = daoConfig.tablename
            val tempTableName = daoConfig.tablename + "_TEMP"

            val properties = ArrayList<String>()

            val constraints = StringBuilder()

            constraints.append("CREATE TABLE ").append(tempTableName).append(" (")

            var separator = ""
            for (j in 0 until daoConfig.properties.size) {
                val columnName = daoConfig.properties[j].columnName

                // Entity columns missing from the old table are skipped, so they carry no old
                // data; the column list is queried again for every property.
                if (getColumns(db, tableName).contains(columnName)) {
                    properties.add(columnName)

                    var type: String? = null

                    // A type that getTypeByClass cannot map is recorded, and the loop goes on with
                    // the remaining columns.
                    try {
                        type = getTypeByClass(daoConfig.properties[j].type)
                    } catch (exception: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }

                    constraints.append(separator).append(columnName).append(" ").append(type)

                    if (daoConfig.properties[j].primaryKey) {
                        constraints.append(" PRIMARY KEY")
                    }

                    // The separator becomes a comma only after the first kept column, so the
                    // column list never starts with one.
                    separator = ","
                }
            }
            constraints.append(");")

            //Create temp table
            db.execSQL(constraints.toString())

            //Copy all the data
            val insertTableStringBuilder = StringBuilder()

            insertTableStringBuilder.append("INSERT INTO ").append(tempTableName).append(" (")
            insertTableStringBuilder.append(TextUtils.join(",", properties))
            insertTableStringBuilder.append(") SELECT ")
            insertTableStringBuilder.append(TextUtils.join(",", properties))
            insertTableStringBuilder.append(" FROM ").append(tableName).append(";")

            db.execSQL(insertTableStringBuilder.toString())
        }
    }

    /**
     * Rebuilt on every access and sorted by ascending version, so onUpgrade applies migrations
     * oldest first; new Migration instances are registered here.
     */
    private val migrations: List<Migration>
        private get() {
            val migrations: MutableList<Migration> = ArrayList()
            migrations.add(Migration13(context))
            migrations.sortWith({ migration1: Migration, migration2: Migration ->
                migration1.getVersion()
                    .compareTo(migration2.getVersion())
            })
            return migrations
        }

    /**
     * Maps a property class to a SQLite column type: String to TEXT, primitive long or int to
     * INTEGER, and primitive boolean to BOOLEAN. Any other class, such as float or double, is
     * recorded to Crashlytics and thrown.
     */
    @Throws(java.lang.Exception::class)
    private fun getTypeByClass(type: Class<*>): String {
        return if (type == String::class.java) {
            "TEXT"
        } else if (type === Long::class.javaPrimitiveType || type === Int::class.javaPrimitiveType || type === Long::class.java) {
            "INTEGER"
        } else if (type === Boolean::class.javaPrimitiveType) {
            "BOOLEAN"
        } else {
            val exception = java.lang.Exception("MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS - Class: $type")
            FirebaseCrashlytics.getInstance().recordException(exception)
            throw exception
        }
    }

    /**
     * Copies every entity column present in TABLE_TEMP back into the freshly created table, then
     * drops the temp table. It needs generateTempTables and the table recreation to have run
     * first. Columns the entity no longer declares are lost when the temp table is dropped.
     */
    private fun restoreData(db: Database, vararg daoClasses: Class<out AbstractDao<*, *>>) {
        for (daoClass in daoClasses) {
            val daoConfig = DaoConfig(db, daoClass)
            val tableName = daoConfig.tablename
            val tempTableName = daoConfig.tablename + "_TEMP"

            val properties = ArrayList<String>()

            for (j in 0 until daoConfig.properties.size) {
                val columnName = daoConfig.properties[j].columnName

                if (getColumns(db, tempTableName).contains(columnName)) {
                    properties.add(columnName)
                }
            }

            //Copy all the data from oldTable to newTable
            val insertTableStringBuilder = StringBuilder()

            insertTableStringBuilder.append("INSERT INTO ").append(tableName).append(" (")
            insertTableStringBuilder.append(TextUtils.join(",", properties))
            insertTableStringBuilder.append(") SELECT ")
            insertTableStringBuilder.append(TextUtils.join(",", properties))
            insertTableStringBuilder.append(" FROM ").append(tempTableName).append(";")

            db.execSQL(insertTableStringBuilder.toString())

            //Delete the temp table
            val dropTableStringBuilder = StringBuilder()
            dropTableStringBuilder.append("DROP TABLE ").append(tempTableName)

            db.execSQL(dropTableStringBuilder.toString())
        }
    }

    /**
     * Order matters: the temp copies must exist before dropAllTables discards the data, and
     * createAllTables with ifNotExists false relies on the drop having removed every table.
     */
    fun migrate(db: Database, vararg daoClasses: Class<out AbstractDao<*, *>>) {
        //Generate temp tables
        generateTempTables(db, *daoClasses)

        //Drop old tables
        DaoMaster.dropAllTables(db, true)

        //Create new tables
        DaoMaster.createAllTables(db, false)

        //Restore data
        restoreData(db, *daoClasses)
    }

    /**
     * Examples: from oldVersion 11, every table is dropped and recreated and all rows are lost.
     * From 12, Migration13 runs. From 13, nothing runs, since 13 < 13 is false.
     */
    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        if (App.isDebug()) Logger2.info(TAG, "Upgrading database from version $oldVersion to $newVersion")

        if (oldVersion < 12) {
            DaoMaster.dropAllTables(db, true)
            DaoMaster.createAllTables(db, false)
        } else {
            for (migration in this.migrations) {
                // A migration runs only when the stored schema is older than its version, so each
                // step in a chain applies once.
                if (oldVersion < migration.getVersion()) {
                    migration.runMigration(db)
                }
            }
        }
    }

    /**
     * A versioned upgrade step: getVersion is the schema version it brings the database to, and
     * runMigration changes the database in place.
     */
    interface Migration {
        abstract fun getVersion(): Int
        fun runMigration(db: Database)
    }

    class Migration13(val context: Context) : Migration {
        override fun getVersion(): Int {
            return 13
        }

        /**
         * Keeps VIDEO rows by renaming the table aside, letting greenDAO create the current VIDEO
         * schema, and re-inserting each old row as a Video through the DAO.
         */
        override fun runMigration(db: Database) {
            db.execSQL("ALTER TABLE VIDEO RENAME TO VIDEO_TEMP;")

            // create new tables
            val daoSession = DaoMaster(db).newSession()
            // ifNotExists is true, so the other tables keep their data and only VIDEO, now renamed
            // away, is created fresh.
            DaoMaster.createAllTables(db, true)

            // copy historical data
            db.rawQuery("SELECT * FROM VIDEO_TEMP", null).use { cursor ->
                if (cursor.count > 0) {
                    val videoList = ArrayList<Video>(cursor.count)
                    while (cursor.moveToNext()) {
                        val video = Video()
                        // The old _id value becomes startAt in the new entity.
                        video.startAt = cursor.getLong(cursor.getColumnIndex("_id"))
                        video.groupId = cursor.getInt(cursor.getColumnIndex("GROUP_ID"))
                        video.type = Video.Type.get(cursor.getString(cursor.getColumnIndex("TYPE")))
                        video.stopAt = cursor.getLong(cursor.getColumnIndex("STOP_AT"))
                        video.address = cursor.getString(cursor.getColumnIndex("ADDRESS"))
                        video.filePath = cursor.getString(cursor.getColumnIndex("FILE_URI"))
                        val contentUri = cursor.getString(cursor.getColumnIndex("CONTENT_URI"))
                        // uri is set only when filePath is non-null, filePath does not contain the
                        // package name, and CONTENT_URI is non-empty. For a null filePath the
                        // check yields null, which is not false, so the uri is skipped.
                        if (video.filePath?.contains(context.packageName) == false && !StringUtils.isEmpty(contentUri)) {
                            video.uri = Uri.parse(contentUri)
                        }
                        val thumbnailUri = cursor.getString(cursor.getColumnIndex("THUMBNAIL_URI"))
                        if (!StringUtils.isEmpty(thumbnailUri)) {
                            video.thumbnailUri = Uri.parse(thumbnailUri)
                        }
                        video.fileSize = cursor.getLong(cursor.getColumnIndex("FILE_SIZE"))
                        // Any stored value other than 1 reads as not kept.
                        video.isKept = 1 == cursor.getInt(cursor.getColumnIndex("IS_KEPT"))
                        video.imageCount = cursor.getInt(cursor.getColumnIndex("IMAGE_COUNT"))
                        video.locationCount = cursor.getInt(cursor.getColumnIndex("LOCATION_COUNT"))
                        video.distance = cursor.getFloat(cursor.getColumnIndex("DISTANCE"))
                        video.youtubeUrl = cursor.getString(cursor.getColumnIndex("YOUTUBE_URL"))
                        video.latStart = cursor.getDouble(cursor.getColumnIndex("LAT_START"))
                        video.lonStart = cursor.getDouble(cursor.getColumnIndex("LON_START"))
                        videoList.add(video)
                    }
                    // All copied rows are inserted in one transaction.
                    daoSession.videoDao.insertInTx(videoList)
                }
            }

            // drop temp tables
            db.execSQL("DROP TABLE VIDEO_TEMP;")
            // Clears the session's cached entities so objects created during the copy are not
            // reused afterwards.
            daoSession.clear()
        }
    }

    companion object {
        private const val CONVERSION_CLASS_NOT_FOUND_EXCEPTION = "MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS"
        val TAG: String = AutoDbHelper::class.java.simpleName

        /**
         * Returns the column names of a one-row SELECT. If the query fails, for example because
         * the table doesn't exist, the error is logged and an empty list is returned, so callers
         * copy no columns for that table.
         */
        private fun getColumns(db: Database, tableName: String): List<String> {
            var c: Cursor? = null
            var columns: List<String> = ArrayList()
            try {
                c = db.rawQuery(("SELECT * FROM " + tableName + " limit 1"), null)
                if (c != null) {
                    columns = ArrayList(listOf(*c.columnNames))
                }
            } catch (e: java.lang.Exception) {
                Log.v(tableName, e.message, e)
                e.printStackTrace()
            } finally {
                // Closed in finally so the cursor is released on both the success and the failure
                // path.
                c?.close()
            }
            return columns
        }
    }
}
