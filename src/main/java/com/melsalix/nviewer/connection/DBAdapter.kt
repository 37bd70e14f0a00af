/*
 * Stores and reads device connection records in a local SQLite database with two tables:
 * connecting_info for locally addressed devices and user_info for Sequrinet devices. DBAdapter
 * lazily opens one writable database through its private DatabaseHelper, and every add, fetch,
 * update and delete uses that shared handle until close() drops it. User ids and passwords are
 * passed through ITX.GseedEncrypte, and the returned array is stored as its Arrays.toString text.
 * When the schema version changes, the helper dumps local rows to a JSON file under the app files
 * directory and reads them back into the table. fetchServerListToJsonString exports both tables as
 * one JSON string.
 */
package com.melsalix.nviewer.connection

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.dorvero.bigbrother.common.ITX

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays

import org.json.JSONArray
import org.json.JSONException

/**
 * Each instance owns one helper and one database handle; call open() before use, and read any
 * cursor before close(), since close() closes the helper's database.
 */
class DBAdapter(private val mCtx: Context) {
    /**
     * Null until first use through dbHelper, and null again after close().
     */
    private var mDbHelper: DatabaseHelper? = null
    private var mDb: SQLiteDatabase? = null

    /**
     * Creates the helper on first access and keeps it, so repeated calls share one
     * SQLiteOpenHelper.
     */
    private val dbHelper: DatabaseHelper
        get() {
            if (mDbHelper == null) {
                mDbHelper = DatabaseHelper(mCtx)
            }
            return mDbHelper!!
        }

    /**
     * Opens the writable database on first access; this is where onCreate or onUpgrade run and
     * where an exception from opening surfaces.
     */
    private val db: SQLiteDatabase
        get() {
            if (mDb == null) {
                mDb = dbHelper.writableDatabase
            }
            return mDb!!
        }

    @Throws(SQLException::class)
    fun open(): DBAdapter {
        // Reading db forces the helper and database to open now, so open or upgrade failures
        // appear here rather than on a later query; returning this allows chaining.
        db
        return this
    }

    /**
     * Closes the helper and clears both fields, so the next db access opens a fresh handle; if
     * close throws, the fields stay set and the exception is only printed.
     */
    fun close() {
        try {
            if (mDbHelper != null) {
                mDbHelper!!.close()
            }
            mDbHelper = null
            mDb = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inserts one connecting_info row and returns the new row id, or -1 if SQLite rejects it, for
     * example a null url, which the schema declares not null.
     */
    fun addLocalDevice(
        deviceName: String?, url: String?, httpPort: Int, rtspPort: Int,
        userId: String, userPw: String, autoLogin: Int,
        deviceType: Int, macAddress: String?, sequrinetID: String?, idx: Int
    ): Long? {
        val initialValues = ContentValues()
        initialValues.put(KEY_DVR_SERVER_NAME, deviceName)
        initialValues.put(KEY_URL, url)
        initialValues.put(KEY_HTTP_PORT, httpPort)
        initialValues.put(KEY_RTSP_PORT, rtspPort)
        // userId.length counts chars while toByteArray() yields UTF-8 bytes, so the two differ for
        // non-ASCII text: "é" is 1 char but 2 bytes.
        initialValues.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(userId.toByteArray(), userId.length)))
        initialValues.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(userPw.toByteArray(), userPw.length)))
        initialValues.put(KEY_AUTO_LOGIN, autoLogin)
        initialValues.put(KEY_DEVICE_TYPE, deviceType)
        initialValues.put(KEY_MAC_ADDRESS, macAddress)
        initialValues.put(KEY_SEQURINET_ID, sequrinetID)
        initialValues.put(KEY_IDX, idx)
        return db.insert(LOCAL_DATABASE_TABLE, null, initialValues)
    }

    /**
     * Inserts a user_info row; mac and dvr_server_name are not null in the schema, so a null for
     * either makes insert return -1.
     */
    fun addSequrinetDevice(
        macAddress: String?, userId: String, userPw: String,
        autoLogin: Int, idx: Int, deviceName: String?, sequrinetID: String?
    ): Long? {
        val initialValues = ContentValues()
        initialValues.put(KEY_MAC_ADDRESS, macAddress)
        initialValues.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(userId.toByteArray(), userId.length)))
        initialValues.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(userPw.toByteArray(), userPw.length)))
        initialValues.put(KEY_AUTO_LOGIN, autoLogin)
        initialValues.put(KEY_IDX, idx)
        initialValues.put(KEY_DVR_SERVER_NAME, deviceName)
        initialValues.put(KEY_SEQURINET_ID, sequrinetID)
        return db.insert(SEQURINET_DATABASE_TABLE, null, initialValues)
    }

    /**
     * Removes the row with this _id; returns true only if a row was deleted, so an unknown id
     * returns false.
     */
    fun deleteLocalDeviceByRowID(rowID: Long): Boolean {
        return db.delete(LOCAL_DATABASE_TABLE, "$KEY_ROW_ID=$rowID", null) > 0
    }

    /**
     * Deletes every user_info row with this idx; if several rows share an idx, all of them go.
     */
    fun deleteSequrinetDeviceByIndex(idx: Int): Boolean {
        return db.delete(SEQURINET_DATABASE_TABLE, "$KEY_IDX=$idx", null) > 0
    }

    /**
     * A null where clause deletes all rows; on an already empty table the count is 0, so this
     * returns false.
     */
    fun deleteAllLocalConnection(): Boolean {
        return db.delete(LOCAL_DATABASE_TABLE, null, null) > 0
    }

    fun deleteAllSequrinetConnection(): Boolean {
        return db.delete(SEQURINET_DATABASE_TABLE, null, null) > 0
    }

    /**
     * Adds device_type to connecting_info, then returns all local rows; SQLite throws if the
     * column already exists, so this suits only tables created without it, and the exception
     * reaches the caller.
     */
    fun dbMigrationBeforeFetch(): Cursor? {
        db.execSQL("alter table connecting_info add column device_type INTEGER")
        return db.query(LOCAL_DATABASE_TABLE, arrayOf(
            KEY_ROW_ID,
            KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
            KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_DEVICE_TYPE,
            KEY_MAC_ADDRESS, KEY_SEQURINET_ID, KEY_IDX
        ), null, null, null, null, null)
    }

    fun fetchAllLocalDevice(): Cursor? {
        // Stays null when the query fails with a message that does not match the missing-column
        // pattern below.
        var cursor: Cursor? = null
        try {
            cursor = db.query(LOCAL_DATABASE_TABLE, arrayOf(
                KEY_ROW_ID,
                KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
                KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_DEVICE_TYPE,
                KEY_MAC_ADDRESS, KEY_SEQURINET_ID, KEY_IDX
            ), null, null, null, null, null)
        } catch (e: SQLiteException) {
            // The !! throws NullPointerException if the exception carries no message.
            val rt = e.message!!

            // Adds the column SQLite reports as missing, then queries again
            if (rt.contains("no such column: ") && rt.contains(" (code 1 SQLITE_ERROR")) {
                // Example: "no such column: mac (code 1 SQLITE_ERROR..." starts at the phrase
                // index plus 16, the phrase length, and ends before " (code", giving "mac".
                val columnName = rt.substring(
                    rt.indexOf("no such column: ") + 16,
                    rt.indexOf(" (code 1 SQLITE_ERROR")
                )
                // The column is added as INTEGER whatever DATABASE_CREATE declares, and only one
                // missing column is handled; if another is missing, the retried query throws
                // outside the try.
                db.execSQL("alter table connecting_info add column $columnName INTEGER")
                cursor = db.query(
                    LOCAL_DATABASE_TABLE, arrayOf(
                        KEY_ROW_ID,
                        KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
                        KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_DEVICE_TYPE,
                        KEY_MAC_ADDRESS, KEY_SEQURINET_ID, KEY_IDX
                    ), null, null, null, null, null
                )
            }
        }
        return cursor
    }

    @Throws(SQLException::class)
    fun fetchLocalDevice(rowId: Long): Cursor? {

        // distinct=true with a selection on _id yields at most one row; when nothing matches,
        // moveToFirst returns false on an empty cursor, so callers check getCount or the move.
        val cursor = db.query(
            true,
            LOCAL_DATABASE_TABLE,
            arrayOf(
                KEY_ROW_ID,
                KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
                KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN, KEY_DEVICE_TYPE,
                KEY_MAC_ADDRESS, KEY_SEQURINET_ID, KEY_IDX
            ),
            KEY_ROW_ID + "=" + rowId, null, null, null, null, null
        )
        if (cursor != null) {
            cursor.moveToFirst()
        }
        return cursor

    }

    /**
     * Column order here differs from fetchSequrinetDevice, where dvr_server_name comes before
     * sequrinet_id, so readers should look up columns by name.
     */
    fun fetchAllSequrinetDevice(): Cursor? {
        return db.query(
            SEQURINET_DATABASE_TABLE, arrayOf(
                KEY_ROW_ID,
                KEY_MAC_ADDRESS, KEY_USER_ID, KEY_USER_PW,
                KEY_AUTO_LOGIN, KEY_IDX, KEY_SEQURINET_ID, KEY_DVR_SERVER_NAME
            ), null, null, null, null, null
        )
    }

    @Throws(SQLException::class)
    fun fetchSequrinetDevice(rowID: Long, idx: Int): Cursor? {
        // Selects user_info rows by idx with no ordering and returns the cursor unpositioned,
        // unlike fetchLocalDevice(rowId).
        return db.query(
            SEQURINET_DATABASE_TABLE, arrayOf(
                KEY_ROW_ID,
                KEY_MAC_ADDRESS, KEY_USER_ID, KEY_USER_PW,
                KEY_AUTO_LOGIN, KEY_IDX, KEY_DVR_SERVER_NAME, KEY_SEQURINET_ID
            ),
            KEY_IDX + "=" + idx, null, null, null, null
        )
    }

    @Throws(SQLException::class)
    fun fetchLocalDevice(deviceServerName: String): Cursor? {
        var mDvrServerName2 = deviceServerName

        mDvrServerName2 = mDvrServerName2.replace("'".toRegex(), "'")

        // Case-insensitive match through SQL lower() on the column and Kotlin lowercase() on the
        // bound ? argument, so "Lobby" finds "LOBBY"; SQLite's built-in lower() folds only ASCII
        // letters. The projection stops at device_type, so mac, sequrinet_id and idx are absent.
        val mCursor = db.query(
            true,
            LOCAL_DATABASE_TABLE,
            arrayOf(
                KEY_ROW_ID,
                KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
                KEY_USER_ID, KEY_USER_PW, KEY_AUTO_LOGIN,
                KEY_DEVICE_TYPE
            ),
            "lower($KEY_DVR_SERVER_NAME)= ? ", arrayOf(mDvrServerName2.lowercase()), null, null, null, null
        )

        return mCursor

    }

    /**
     * Rewrites every column of the row with this _id and processes the credentials as
     * addLocalDevice does; returns true only if a row matched.
     */
    fun updateLocalDevice(
        rowId: Long, deviceName: String?, url: String?, httpPort: Int, rtspPort: Int,
        userId: String, userPw: String, autoLogin: Int,
        deviceType: Int, mac: String?, sequrinetID: String?, idx: Int
    ): Boolean {
        val args = ContentValues()
        args.put(KEY_DVR_SERVER_NAME, deviceName)
        args.put(KEY_URL, url)
        args.put(KEY_HTTP_PORT, httpPort)
        args.put(KEY_RTSP_PORT, rtspPort)
        args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(userId.toByteArray(), userId.length)))
        args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(userPw.toByteArray(), userPw.length)))
        args.put(KEY_AUTO_LOGIN, autoLogin)
        args.put(KEY_DEVICE_TYPE, deviceType)
        args.put(KEY_MAC_ADDRESS, mac)
        args.put(KEY_SEQURINET_ID, sequrinetID)
        args.put(KEY_IDX, idx)
        // Goes through mDb rather than the db getter, so the adapter must already be open through
        // open() or an earlier query; otherwise the !! throws NullPointerException.
        return mDb!!.update(LOCAL_DATABASE_TABLE, args, "$KEY_ROW_ID=$rowId", null) > 0
    }


    /**
     * Updates name, credentials, auto_login, mac and sequrinet_id on rows matching idx; idx serves
     * only as the key and is not rewritten.
     */
    fun updateSequrinetDevice(
        dvr_server_name: String?, url: String?, http_port: Int, rtsp_port: Int,
        user_id: String, user_pw: String, auto_login: Int, mac: String?, sequrinetID: String?, idx: Int
    ): Boolean {
        // The Sequrinet table keeps no url or ports: those come from the server on each fetch.
        val args = ContentValues()
        args.put(KEY_DVR_SERVER_NAME, dvr_server_name)
        args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(user_id.toByteArray(), user_id.length)))
        args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(user_pw.toByteArray(), user_pw.length)))
        args.put(KEY_AUTO_LOGIN, auto_login)
        args.put(KEY_MAC_ADDRESS, mac)
        args.put(KEY_SEQURINET_ID, sequrinetID)
        return db.update(SEQURINET_DATABASE_TABLE, args, "$KEY_IDX=$idx", null) > 0
    }

    /**
     * Updates only the credentials and auto_login on rows with this idx; the name, mac and
     * sequrinet_id columns keep their values.
     */
    fun updateSequrinetDevice(
        mac: String?,
        user_id: String,
        user_pw: String,
        auto_login: Int,
        idx: Int
    ): Boolean {
        val args = ContentValues()
        args.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(user_id.toByteArray(), user_id.length)))
        args.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(user_pw.toByteArray(), user_pw.length)))
        args.put(KEY_AUTO_LOGIN, auto_login)
        return db.update(SEQURINET_DATABASE_TABLE, args, "$KEY_IDX=$idx", null) > 0
    }

    /**
     * Handles schema creation and version upgrades; context supplies the files directory for the
     * backup file.
     */
    private class DatabaseHelper internal constructor(private val context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null,
            DATABASE_VERSION
        ) {
        /**
         * Writes every connecting_info row as a JSON object into FILE_PATH_BACKUP_LIST after
         * creating the directory; I/O errors are printed, and the file may then be missing or
         * partial.
         */
        private fun makeBackupList(db: SQLiteDatabase) {
            try {
                val root = File(context.filesDir, FILE_PATH)
                if (!root.exists()) {
                    root.mkdir()
                }
                val fos = FileOutputStream(File(context.filesDir, FILE_PATH_BACKUP_LIST))
                // Only _id, name, url, ports and credentials are read, so the backup holds just
                // these columns.
                val cursor = db.query(
                    LOCAL_DATABASE_TABLE, arrayOf(
                        KEY_ROW_ID,
                        KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT,
                        KEY_USER_ID, KEY_USER_PW
                    ), null, null, null, null, null
                )
                val list: MutableList<String> = ArrayList()
                // _id maps to null, and the template in getJSONColumn writes that null as the
                // literal key text null.
                fun getJSONKey(from: String): String? = when (from) {
                    "_id" -> null
                    "dvr_server_name" -> "servername"
                    "url" -> "url"
                    "http_port" -> "httpport"
                    "rtsp_port" -> "rtspport"
                    "user_id" -> "user"
                    "user_pw" -> "pw"
                    "auto_login" -> "autoLogin"
                    "device_type" -> "device_type"
                    else -> null
                }
                // getJSONColumn quotes every value, so a port of 80 is written as "80", which
                // JSONObject.getInt in onUpgrade accepts; a NULL column falls to else and becomes
                // the text "null".
                fun getJsonValue(type: Int, colIdx: Int, cursor: Cursor) = when (type) {
                    Cursor.FIELD_TYPE_BLOB -> "null"
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(colIdx).toString()
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(colIdx).toString()
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(colIdx)
                    else -> "null"
                }
                fun getJSONColumn(columnName: String): String {
                    val colNum = cursor.getColumnIndex(columnName)
                    val type = cursor.getType(colNum)
                    return "\"${getJSONKey(columnName)}\":\"${getJsonValue(type, colNum, cursor)}\""
                }

                // The cursor starts before the first row, so moveToNext visits each row once.
                while (cursor.moveToNext()) {
                    val obj = "{" + cursor.columnNames.joinToString(",") { getJSONColumn(it) } + "}"
                    list.add(obj)
                }
                cursor.close()
                // With no rows this writes [], and onUpgrade then inserts nothing.
                val jsonArray = "[" + list.joinToString(",") + "]"
                fos.write(jsonArray.toByteArray())
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Runs once, when the database file is first created, and builds both tables at the
         * current schema.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(DATABASE_CREATE)
            db.execSQL(DATABASE_CREATE_FOR_SECURI)
        }

        /**
         * Runs when the stored version is below DATABASE_VERSION; the backup is written and read
         * back within this one call, inside the helper's upgrade transaction.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            makeBackupList(db)
            // Reinserts the rows written to the backup list
            try {

                val root = File(context.filesDir, FILE_PATH)
                if (!root.exists()) {
                    root.mkdir()
                }
                val file = File(context.filesDir, FILE_PATH_BACKUP_LIST)
                // The file length sizes the buffer, and a single read fills it; a missing file
                // raises FileNotFoundException, which is printed.
                val body = ByteArray(file.length().toInt())

                val fis = FileInputStream(file)
                fis.read(body)
                fis.close()
                // Any JSONException, such as a key absent from an object, stops the loop at that
                // object; rows inserted before it stay.
                val jsonArray = JSONArray(String(body))
                for (i in 0 until jsonArray.length()) {
                    val insertValue = ContentValues()

                    insertValue.put(KEY_DVR_SERVER_NAME, jsonArray.getJSONObject(i).getString("servername"))
                    insertValue.put(KEY_URL, jsonArray.getJSONObject(i).getString("url"))
                    insertValue.put(KEY_HTTP_PORT, jsonArray.getJSONObject(i).getInt("httpport"))
                    insertValue.put(KEY_RTSP_PORT, jsonArray.getJSONObject(i).getInt("rtspport"))
                    var mUserId: String = jsonArray.getJSONObject(i).getString("user")
                    // The backup text for user and pw is passed through ITX.GseedEncrypte with its
                    // length before insert, as addLocalDevice does.
                    insertValue.put(KEY_USER_ID, Arrays.toString(ITX.GseedEncrypte(mUserId.toByteArray(), jsonArray.getJSONObject(i).getString("user").length)))
                    mUserId = jsonArray.getJSONObject(i).getString("pw")
                    insertValue.put(KEY_USER_PW, Arrays.toString(ITX.GseedEncrypte(mUserId.toByteArray(), jsonArray.getJSONObject(i).getString("pw").length)))
                    val autoLogin = jsonArray.getJSONObject(i).getString("autoLogin")
                    // autoLogin and device_type are read as strings and parsed; Integer.parseInt
                    // throws NumberFormatException on text such as "null", and none of the catches
                    // here handles it.
                    insertValue.put(KEY_AUTO_LOGIN, Integer.parseInt(autoLogin))
                    val deviceType = jsonArray.getJSONObject(i).getString("device_type")
                    insertValue.put(KEY_DEVICE_TYPE, Integer.parseInt(deviceType))
                    // insert returns -1 on a constraint failure, and the loop continues with the
                    // next object.
                    db.insert(LOCAL_DATABASE_TABLE, null, insertValue)
                }


            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Both paths are relative to context.filesDir; the backup file sits inside the FILE_PATH
         * directory.
         */
        companion object {
            private const val FILE_PATH = "nViewer"
            private const val FILE_PATH_BACKUP_LIST = "nViewer/backuplist.txt"
        }
    }

    companion object {
        private const val DATABASE_NAME = "itxsec"
        private const val LOCAL_DATABASE_TABLE = "connecting_info"
        private const val SEQURINET_DATABASE_TABLE = "user_info"
        /**
         * Raising this number makes the next open call onUpgrade with the old and new numbers.
         */
        private const val DATABASE_VERSION = 6

        /**
         * Column names are public so that callers can find cursor columns by name.
         */
        const val KEY_ROW_ID = "_id"
        const val KEY_DVR_SERVER_NAME = "dvr_server_name"
        const val KEY_URL = "url"
        const val KEY_HTTP_PORT = "http_port"
        const val KEY_RTSP_PORT = "rtsp_port"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_PW = "user_pw"
        const val KEY_AUTO_LOGIN = "auto_login"
        const val KEY_DEVICE_TYPE = "device_type"
        const val KEY_MAC_ADDRESS = "mac"
        const val KEY_SEQURINET_ID = "sequrinet_id"
        const val KEY_IDX = "idx"

        /**
         * In connecting_info, the name, url and http_port columns are not null; the other columns
         * accept null.
         */
        private const val DATABASE_CREATE = ("create table " + LOCAL_DATABASE_TABLE + " (" +
                KEY_ROW_ID + " integer primary key autoincrement," +
                KEY_DVR_SERVER_NAME + " TEXT not null," +
                KEY_URL + " TEXT not null," +
                KEY_HTTP_PORT + " INTEGER not null," +
                KEY_RTSP_PORT + " INTEGER," +
                KEY_USER_ID + " TEXT," +
                KEY_USER_PW + " TEXT," +
                KEY_AUTO_LOGIN + " INTEGER," +
                KEY_DEVICE_TYPE + " INTEGER," +
                KEY_MAC_ADDRESS + " TEXT," +
                KEY_SEQURINET_ID + " TEXT," +
                KEY_IDX + " INTEGER" + ");")

        /**
         * In user_info, mac, idx and dvr_server_name are not null; idx has no declared type, so
         * SQLite keeps each value with the type it was inserted as.
         */
        private const val DATABASE_CREATE_FOR_SECURI = ("create table " + SEQURINET_DATABASE_TABLE + " (" +
                KEY_ROW_ID + " integer primary key autoincrement," +
                KEY_MAC_ADDRESS + " TEXT not null," +
                KEY_USER_ID + " TEXT," +
                KEY_USER_PW + " TEXT," +
                KEY_AUTO_LOGIN + " INTEGER," +
                KEY_DEVICE_TYPE + " INTEGER," +
                KEY_IDX + " not null," +
                KEY_DVR_SERVER_NAME + " TEXT not null," +
                KEY_SEQURINET_ID + " TEXT" + ");")


        /**
         * Turns the current cursor row into JSON object text and skips _id; columns without a
         * mapped key keep their column name, so mac stays "mac". Every value is quoted, so a NULL
         * url gives "url":"null".
         */
        private fun convertServerInfoToJsonString(cursor: Cursor): String {
            fun getJSONKey(from: String): String? = when (from) {
                "dvr_server_name" -> "servername"
                "url" -> "url"
                "http_port" -> "httpport"
                "rtsp_port" -> "rtspport"
                "user_id" -> "user"
                "user_pw" -> "pw"
                "auto_login" -> "autoLogin"
                "device_type" -> "device_type"
                else -> null
            }

            fun getJSONColumn(columnName: String): String {
                val colNum = cursor.getColumnIndex(columnName)
                val value: Any = when (cursor.getType(colNum)) {
                    Cursor.FIELD_TYPE_BLOB -> "null"
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(colNum)
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(colNum)
                    Cursor.FIELD_TYPE_NULL -> "null"
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(colNum)
                    else -> "null"
                }

                return "\"${getJSONKey(columnName) ?: columnName}\":\"$value\""

            }
            return "{" + cursor.columnNames.asSequence().filter { it != "_id" }.map { getJSONColumn(it) }.joinToString(",") + "}"
        }
        /**
         * Opens its own adapter, converts every row of both tables and closes the adapter only
         * afterwards, so the cursors are fully read first; the result has the shape
         * {"local":[...],"sequrinet":[...]}, and either array can be empty.
         */
        fun fetchServerListToJsonString(context: Context): String {
            val dbAdapter = DBAdapter(context)
            dbAdapter.open()
            val localList = dbAdapter.fetchAllLocalDevice()
            val sequrinetList = dbAdapter.fetchAllSequrinetDevice()
            val localJSONList: MutableList<String> = ArrayList()

            // A null cursor from fetchAllLocalDevice leaves the local array empty.
            while (localList != null && localList.moveToNext()) {
                localJSONList.add(convertServerInfoToJsonString(localList))
            }
            val sequrinetJSONList: MutableList<String> = ArrayList()

            while (sequrinetList != null && sequrinetList.moveToNext()) {
                sequrinetJSONList.add(convertServerInfoToJsonString(sequrinetList))
            }
            dbAdapter.close()
            return "{" + "\"local\":" +
                    "[" + localJSONList.joinToString(",") + "]," +
                    "\"sequrinet\":" +
                    "[" + sequrinetJSONList.joinToString(",") + "]" +
                    "}"
        }
    }
}
