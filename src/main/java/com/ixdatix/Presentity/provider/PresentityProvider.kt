/*
 * Serves five SQLite tables (diversions, hvd_codes, presentity_menus, app_settings,
 * dialer_history) through content URIs under the "com.ixdatix.Presentity.provider" authority. It
 * also offers static helpers that read and write those tables through a ContentResolver using the
 * PresentityProviderMetaData CONTENT_URI constants. Each query, insert, update and delete call
 * runs the URI through URI_MATCHER and picks the table; for item URIs it also takes a key from a
 * path segment. It then works on the database from the nested DatabaseHelper and notifies
 * observers of the URI. The helper creates and seeds the schema on first open and rebuilds it from
 * scratch on an upgrade.
 */
package com.ixdatix.Presentity.provider

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.AppMenuItem
import com.ixdatix.Presentity.data.MainMenuItemType

import org.joda.time.Instant

class PresentityProvider : ContentProvider() {
    /**
     * Set once in onCreate, and every CRUD method reads its database from here. SQLiteOpenHelper
     * keeps one open database object, so the transaction begun in applyBatch covers the writes its
     * operations make through these methods.
     */
    private lateinit var mOpenHelper: DatabaseHelper

    /**
     * The helper opens the database only on the first getWritableDatabase or getReadableDatabase
     * call, so creating it here does no disk work. The !! relies on the context being attached by
     * the time the platform calls onCreate.
     */
    override fun onCreate(): Boolean {
        mOpenHelper = DatabaseHelper(context!!)

        return true
    }

    /**
     * Runs all operations inside one transaction on the writable database so they commit together.
     * Each ContentProviderOperation.apply calls back into this provider's insert, update or
     * delete, which fetch the same database object and so join the open transaction. On
     * OperationApplicationException, setTransactionSuccessful is skipped, endTransaction rolls
     * every write back, and the results array is still returned instead of rethrowing. Other
     * exceptions propagate after the rollback.
     */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val numOperations = operations.size
        val results = arrayOfNulls<ContentProviderResult>(numOperations)

        // Every slot starts as a result with count 0, so slots after a failing operation hold that
        // placeholder instead of null.
        for (i in 0 until numOperations) {
            results[i] = ContentProviderResult(0)
        }

        try {
            val db = mOpenHelper.writableDatabase
            db.beginTransaction()
            try {
                var i = 0
                for (operation in operations) {
                    // Kotlin evaluates the index i++ before the right-hand side, so apply writes
                    // into slot i but receives i already raised by one. For example, the first
                    // operation fills results[0] and is passed 1 as its count of back-reference
                    // results.
                    results[i++] = operation.apply(this, results, i)
                }
                // Reached only when no operation threw; without it endTransaction would discard
                // every write of the batch.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: OperationApplicationException) {
            val msg = e.localizedMessage
        }

        return results
    }

    /**
     * Rebuilds the menu table from scratch: it deletes every presentity_menus row, queues one
     * insert per default item, and applies them as one batch by authority. That batch lands in
     * applyBatch and commits all-or-nothing. apiVersionNumber decides which items start enabled:
     * 3.5 enables voicemail and disables call history, 4.0 does the reverse, and my devices needs
     * 22.0 or more. Failures of the delete or the batch are only logged, so a failed batch after a
     * successful delete leaves the table empty.
     */
    fun createDefaultMenuItems(context: Context, apiVersionNumber: Double) {
        try {
            context.contentResolver.delete(PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI, null, null)
        } catch (e2: Exception) {
            Log.e("PresentityProvider", Log.getStackTraceString(e2))
        }

        val operationsList = ArrayList<ContentProviderOperation>()

        val resources = context.resources

        // the third argument is the menu item type, the fourth its priority
        insertMenuItem(
            operationsList,
            resources.getString(R.string.main_menu_open_phone_title),
            resources.getString(R.string.main_menu_open_phone_description),
            2, 1,
            false
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_dialer_title),
            resources.getString(R.string.main_menu_dialer_description),
            10, 3,
            false
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_divert),
            resources.getString(R.string.main_menu_divert_description),
            3, 4,
            true
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_future_interceptions),
            resources.getString(R.string.main_menu_future_interceptions_description),
            4, 5,
            true
        )
        // Voicemail and call history share priority 6, and their thresholds below 4.0 and from 4.0
        // up enable one or the other for a given version. In getActiveMenuItems only the enabled
        // one fills that position.
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_voicemail),
            resources.getString(R.string.main_menu_voicemial_description),
            5, 6,
            apiVersionNumber < 4.0
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_call_history),
            resources.getString(R.string.main_menu_call_history_description),
            9, 6,
            apiVersionNumber >= 4.0
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_collegues_title),
            resources.getString(R.string.main_menu_collegues_description),
            6,
            7, false
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_groups_title),
            resources.getString(R.string.main_menu_groups_description),
            7,
            8, false
        )
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_routes_title),
            resources.getString(R.string.main_menu_route_description),
            8,
            9, false
        )
        // Example: apiVersionNumber 21.5 stores enabled=2 (hidden) for this item, while 22.0
        // stores enabled=1.
        insertMenuItem(
            operationsList, resources.getString(R.string.main_menu_my_devices),
            resources.getString(R.string.main_menu_my_devices_description),
            11, 10,
            apiVersionNumber >= 22.0
        )

        // The authority string is the same one URI_MATCHER registers, so the queued menuitem
        // inserts match APP_MENU_ITEM when they reach insert.
        try {
            context.contentResolver.applyBatch("com.ixdatix.Presentity.provider", operationsList)
        } catch (e: RemoteException) {
            Log.e("PresentityProvider", Log.getStackTraceString(e))
        } catch (e: OperationApplicationException) {
            Log.e("PresentityProvider", Log.getStackTraceString(e))
        }
    }

    /**
     * Owns the database file presentity.db at schema version 12. Raising that number makes
     * SQLiteOpenHelper call onUpgrade on existing installs, which here erases all stored data.
     */
    private class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, "presentity.db", null, 12) {

        /**
         * Called when the database file has no schema yet, and again by onUpgrade after the drops.
         * It creates five tables, each with an autoincrement _id key that item URIs and the ids in
         * returned row URIs refer to, then seeds app_settings.
         */
        override fun onCreate(db: SQLiteDatabase) {

            db.execSQL(
                ("CREATE TABLE diversions("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "name TEXT,"
                        + "diversion_id INTEGER,"
                        + "from_date TEXT,"
                        + "to_date TEXT,"
                        + "otherPartyNumber TEXT,"
                        + "description TEXT,"
                        + "sourceAddress INTEGER,"
                        + "is_removable INTEGER,"
                        + "open_diversion INTEGER,"
                        + "interception_id INTEGER,"
                        + "is_continuos INTEGER,"
                        + "is_modifiable INTEGER,"
                        + "is_active INTEGER,"
                        + "is_NWD INTEGER,"
                        + "message TEXT"
                        + ");")
            )
            db.execSQL(
                ("CREATE TABLE hvd_codes("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "hvdcode_id INTEGER,"
                        + "name TEXT,"
                        + "allow_continuos_diversion INTEGER,"
                        + "allow_from_date INTEGER,"
                        + "allow_from_time INTEGER,"
                        + "allow_next_working_day INTEGER,"
                        + "allow_open INTEGER,"
                        + "allow_to_date INTEGER,"
                        + "allow_to_time INTEGER,"
                        + "default_num_days INTEGER,"
                        + "default_num_hours INTEGER,"
                        + "default_num_mins INTEGER,"
                        + "default_open INTEGER,"
                        + "description TEXT,"
                        + "default_continuos INTEGER,"
                        + "default_next_working_day INTEGER"
                        + ");")

            )

            // Menu rows store enabled as 1 for shown and 2 for hidden, as written by
            // insertMenuItem and the visibility helpers; getActiveMenuItems selects only
            // enabled=1.
            db.execSQL(
                ("CREATE TABLE presentity_menus("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "menu_id INTEGER,"
                        + "name TEXT,"
                        + "type INTEGER,"
                        + "action TEXT,"
                        + "enabled INTEGER,"
                        + "description TEXT,"
                        + "priority INTEGER"
                        + ")")
            )

            // The companion helpers look settings up by the name column and read or write value;
            // the seeded rows leave data_id and description NULL.
            db.execSQL(
                ("CREATE TABLE app_settings("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "data_id INTEGER,"
                        + " name TEXT, "
                        + "value TEXT, "
                        + "description TEXT"
                        + ")")
            )

            // called_when receives the millisecond timestamp from addOutboundCall as a decimal
            // string, so it compares as text, not as a number.
            db.execSQL(
                ("CREATE TABLE dialer_history("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "mexnumber TEXT,"
                        + "phonenumber TEXT,"
                        + "called_when TEXT"
                        + ")")
            )

            // Seeding must come after the CREATE statements because it inserts into app_settings.
            initiateDatabase(db)
        }

        /**
         * Ignores both version numbers and drops every listed table, including names onCreate
         * never creates; the IF EXISTS in dropTable lets absent ones pass without error. Every
         * upgrade therefore loses all diversions, menus, settings and dialer history before
         * onCreate recreates and reseeds them.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            dropTable(db, "diversions")
            dropTable(db, "buddies")
            dropTable(db, "hvd_codes")
            dropTable(db, "voicemails")
            dropTable(db, "presentity_menus")
            dropTable(db, "app_settings")
            dropTable(db, "quickbuttons")
            // The square brackets quote the name because GROUP is an SQL keyword.
            dropTable(db, "[group]")
            dropTable(db, "route")
            dropTable(db, "call_history")
            dropTable(db, "dialer_history")
            onCreate(db)
        }

        /**
         * The name is spliced into the SQL text as is, so callers pass a plain table name,
         * bracket-quoted where it is a keyword.
         */
        private fun dropTable(db: SQLiteDatabase, name: String) {
            db.execSQL("DROP TABLE IF EXISTS " + name)
        }

        companion object {
            /**
             * Seeds app_settings with eight flag rows, all with value "0", in one transaction. If
             * an insert throws, the remaining inserts are skipped and the error is logged. The
             * transaction is still marked successful, so rows inserted before the failure are
             * kept.
             */
            fun initiateDatabase(db: SQLiteDatabase) {
                db.beginTransaction()
                try {
                    try {
                        // One ContentValues object is reused: "value" is put once and kept, and
                        // each later put on "name" replaces the previous name. Each row therefore
                        // gets the new name with value "0".
                        var values =
                            ContentValues()
                        values.put("value", "0")
                        values.put(
                            "name",
                            "use_buddies"
                        )

                        // insertOrThrow throws on failure instead of returning -1, which sends
                        // control to the catch below and skips the rest; "name" is the null-column
                        // hack.
                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "USE_GROUPS"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_routing"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_groups_all"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_groups_multi"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_callhistory"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_dialer"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                        values.put(
                            "name",
                            "use_call_profiles"
                        )

                        db.insertOrThrow(
                            "app_settings",
                            "name",
                            values
                        )
                    } catch (e2: Exception) {
                        Log.e("PresentityProvider", Log.getStackTraceString(e2))
                    }

                    // This sits outside the inner try, so it also runs after a logged insert
                    // failure, committing whatever rows were inserted.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Deletes rows of the table chosen by the URI. Collection URIs pass the caller's selection
     * straight through, while item URIs prefix it with a key test taken from a path segment. The
     * writable database is opened before matching, and an unmatched URI throws
     * IllegalArgumentException before any delete. The change notification for the URI is sent even
     * when no row was removed.
     */
    override fun delete(uri: Uri, where: String?, whereArgs: Array<String>?): Int {
        val db = mOpenHelper.writableDatabase
        var count: Int

        when (URI_MATCHER.match(uri)) {
            DIVERSIONS -> count = deleteAllSelectedDiversions(where, whereArgs, db)

            DIVERSION_ID -> {
                // For ".../diversions/5" the segments are ["diversions", "5"], so index 1 is the
                // row's _id.
                val diversionId = uri.pathSegments[1]
                count = deleteDiversionWithId(where, whereArgs, db, diversionId)
            }

            DIVERSION_DIV_ID -> {
                // For ".../diversions/id/42" the segments are ["diversions", "id", "42"], so index
                // 2 is the value matched against diversion_id rather than _id.
                val divId = uri.pathSegments[2]
                count = deleteDiversionWithDivId(where, whereArgs, db, divId)
            }

            HVD_CODES -> count = deleteAllSelectedHvdCodes(where, whereArgs, db)

            HVDCODES_HVD_ID -> {
                val hvdCodeId = uri.pathSegments[1]
                count = deleteHvdCodeWithId(where, whereArgs, db, hvdCodeId)
            }

            HVDCODES_REASON_ID -> {
                val hvdCodeReasonId = uri.pathSegments[2]
                count = deleteHvdCodeWithReasonId(where, whereArgs, db, hvdCodeReasonId)
            }

            APP_MENU_ITEM -> count = deleteAllSelectedAppMenuItems(where, whereArgs, db)

            APP_MENU_ITEM_ID -> {
                val menuItemId = uri.pathSegments[1]
                count = deleteMenuItemWithId(where, whereArgs, db, menuItemId)
            }

            APP_DATA -> count = deleteAllSelectedAppData(where, whereArgs, db)

            APP_DATA_ID -> {
                val appDataId = uri.pathSegments[1]
                count = deleteAppDataWithId(where, whereArgs, db, appDataId)
            }

            DIALER_HISTORY -> count = deleteAllSelectedDialerHistory(where, whereArgs, db)

            DIALER_HISTORY_ID -> {
                val dialerHistoryId = uri.pathSegments[1]
                count = deleteDialerHistoryWithId(where, whereArgs, db, dialerHistoryId)
            }

            else -> throw IllegalArgumentException("Unknown URI$uri")
        }

        val ctx = context
        ctx?.contentResolver?.notifyChange(uri, null)

        return count
    }

    /**
     * Builds the clause from the path id plus the caller's clause in parentheses. For id "7" and
     * where "phonenumber=?" it becomes "_id=7 and (phonenumber=?)", and whereArgs bind only to the
     * caller's placeholders because the id is written into the text. The other by-id,
     * by-diversion-id and by-reason-id delete helpers follow the same pattern with their own table
     * and key column.
     */
    private fun deleteDialerHistoryWithId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, dialerHistoryId: String): Int {
        var finalWhere = "_id=" + dialerHistoryId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("dialer_history", finalWhere, whereArgs)
    }

    /**
     * A null where deletes every row of dialer_history; the other deleteAllSelected helpers behave
     * the same way for their tables.
     */
    private fun deleteAllSelectedDialerHistory(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase): Int {
        return db.delete("dialer_history", where, whereArgs)
    }

    private fun deleteAppDataWithId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, appDataId: String): Int {
        var finalWhere = "_id=" + appDataId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("app_settings", finalWhere, whereArgs)
    }

    private fun deleteAllSelectedAppData(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase): Int {
        return db.delete("app_settings", where, whereArgs)
    }

    private fun deleteAllSelectedAppMenuItems(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase): Int {
        return db.delete("presentity_menus", where, whereArgs)
    }

    private fun deleteMenuItemWithId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, menuId: String): Int {
        var finalWhere = "_id=" + menuId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("presentity_menus", finalWhere, whereArgs)
    }

    private fun deleteAllSelectedDiversions(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase): Int {
        return db.delete("diversions", where, whereArgs)
    }

    private fun deleteDiversionWithDivId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, diversionId: String): Int {
        var finalWhere = "diversion_id=" + diversionId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("diversions", finalWhere, whereArgs)
    }

    private fun deleteDiversionWithId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, diversionId: String): Int {
        var finalWhere = "_id=" + diversionId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("diversions", finalWhere, whereArgs)
    }

    private fun deleteAllSelectedHvdCodes(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase): Int {
        return db.delete("hvd_codes", where, whereArgs)
    }

    private fun deleteHvdCodeWithId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, hvdCodeId: String): Int {
        var finalWhere = "_id=" + hvdCodeId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("hvd_codes", finalWhere, whereArgs)
    }

    private fun deleteHvdCodeWithReasonId(where: String?, whereArgs: Array<String>?, db: SQLiteDatabase, hvdCodeReasonId: String): Int {
        var finalWhere = "hvdcode_id=" + hvdCodeReasonId
        if (!where.isNullOrEmpty()) {
            finalWhere = "$finalWhere and ($where)"
        }
        return db.delete("hvd_codes", finalWhere, whereArgs)
    }

    /**
     * Collection URIs map to vnd.android.content.dir types and single-row URIs to
     * vnd.android.content.item types. The two diversion item forms (by _id and by diversion_id)
     * share one item type, as do the two hvd_code item forms.
     */
    override fun getType(uri: Uri): String? {
        return when (URI_MATCHER.match(uri)) {
            DIVERSIONS -> "vnd.android.content.dir/vnd.presentity.diversion"
            DIVERSION_ID -> "vnd.android.content.item/vnd.presentity.diversion"
            HVD_CODES -> "vnd.android.content.dir/vnd.presentity.hvdcode"
            HVDCODES_HVD_ID, HVDCODES_REASON_ID -> "vnd.android.content.item/vnd.presentity.hvdcode"
            DIVERSION_DIV_ID -> "vnd.android.content.item/vnd.presentity.diversion"
            APP_MENU_ITEM -> "vnd.android.content.dir/vnd.presentity.menuitem"
            APP_MENU_ITEM_ID -> "vnd.android.content.item/vnd.presentity.menuitem"
            APP_DATA -> "vnd.android.content.dir/vnd.presentity.setting"
            APP_DATA_ID -> "vnd.android.content.item/vnd.presentity.setting"
            DIALER_HISTORY -> "vnd.android.content.dir/vnd.presentity.dialercall"
            DIALER_HISTORY_ID -> "vnd.android.content.item/vnd.presentity.dialercall"
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    /**
     * Accepts only collection URIs: an item URI such as ".../menuitem/3" falls to else and throws.
     * Each branch checks its required keys, inserts, and returns the new row's URI, or null when
     * the insert fails.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return when (URI_MATCHER.match(uri)) {
            DIVERSIONS -> insertDiversion(values)
            HVD_CODES -> insertHvdCode(values)
            APP_MENU_ITEM -> insertAppMenu(values)
            APP_DATA -> insertAppData(values)
            DIALER_HISTORY -> insertDialerHistory(values)
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    /**
     * This insert checks no columns and passes null as the null-column hack, so an empty
     * ContentValues makes SQLite reject the insert and the method returns null.
     */
    private fun insertDialerHistory(values: ContentValues?): Uri? {
        @Suppress("NAME_SHADOWING") var values = values
        if (values == null) throw IllegalArgumentException("IllegalArgument null specified for insertDialerHistory()")

        val db = mOpenHelper.writableDatabase

        // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails; rowids from an
        // AUTOINCREMENT key start at 1, so id > 0 marks success.
        val id = db.insert("dialer_history", null, values)

        // The notification and the return value name the new row, e.g. rowid 12 gives the
        // DialerHistoryTableMetaData content URI with "/12" appended.
        if (id > 0) {
            val entryUri =
                ContentUris.withAppendedId(
                    PresentityProviderMetaData.DialerHistoryTableMetaData.Companion.CONTENT_URI,
                    id
                )
            val ctx = context
            ctx?.contentResolver?.notifyChange(entryUri, null)
            return entryUri
        }

        return null
    }

    /**
     * Requires a "name" key, which the settings helpers below always supply. The null-column hack
     * is consulted only for empty values, which this check already rules out.
     */
    private fun insertAppData(values: ContentValues?): Uri? {
        @Suppress("NAME_SHADOWING") var values = values
        if (values == null) throw IllegalArgumentException("IllegalArgument null specified for inswerAppData()")
        // containsKey is true even when the key maps to null, so a name put as null still passes
        // this check.
        if (values.containsKey("name") == false) throw IllegalArgumentException("Failed to insert item because a BUDDY_EXTENSION is missing")

        val db = mOpenHelper.writableDatabase

        val id = db.insert(
            "app_settings",
            "name",
            values
        )

        if (id > 0) {
            val entryUri =
                ContentUris.withAppendedId(
                    PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI,
                    id
                )
            val ctx = context
            ctx?.contentResolver?.notifyChange(entryUri, null)
            return entryUri
        }

        return null
    }

    /**
     * Same contract as insertAppData, applied to presentity_menus: a name key must be present, and
     * the new row's URI is notified and returned, or null on failure. createDefaultMenuItems
     * reaches this once per default item through the batch.
     */
    private fun insertAppMenu(values: ContentValues?): Uri? {
        @Suppress("NAME_SHADOWING") var values = values
        if (values == null) throw IllegalArgumentException("IllegalArgument null specified for insertAppMenu()")
        if (values.containsKey("name") == false) throw IllegalArgumentException("Failed to insert item because a BUDDY_EXTENSION is missing")

        val db = mOpenHelper.writableDatabase

        val id = db.insert(
            "presentity_menus",
            "name",
            values
        )

        if (id > 0) {
            val entryUri =
                ContentUris.withAppendedId(
                    PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI,
                    id
                )
            val ctx = context
            ctx?.contentResolver?.notifyChange(entryUri, null)
            return entryUri
        }

        return null
    }

    /**
     * hvd_codes rows need only a name key; every other column may be absent and is stored as NULL.
     */
    private fun insertHvdCode(values: ContentValues?): Uri? {
        @Suppress("NAME_SHADOWING") var values = values
        if (values == null) throw IllegalArgumentException("IllegalArgument null specified for insertHvdCode")
        if (values.containsKey("name") == false) throw IllegalArgumentException("Failed to insert hvd_code because a DIVERSION_NAME is missing")

        val db = mOpenHelper.writableDatabase

        val id = db.insert(
            "hvd_codes",
            "name",
            values
        )

        if (id > 0) {
            val providerUri =
                ContentUris.withAppendedId(
                    PresentityProviderMetaData.HvdCodeTableMetaData.Companion.CONTENT_URI,
                    id
                )
            val ctx = context
            ctx?.contentResolver?.notifyChange(providerUri, null)
            return providerUri
        }

        return null
    }

    /**
     * A diversion needs five keys before the insert: name, diversion_id, interception_id,
     * from_date and to_date. The first missing key decides which exception is thrown. The values
     * themselves are not checked for null or format.
     */
    private fun insertDiversion(values: ContentValues?): Uri? {
        @Suppress("NAME_SHADOWING") var values = values
        if (values == null) throw IllegalArgumentException("IllegalArgument null specified for insertDiversion")
        if (values.containsKey("name") == false) throw IllegalArgumentException("Failed to insert item because a diversion_name is missing")
        if (values.containsKey("diversion_id") == false) throw IllegalArgumentException("Failed to insert item because diversion_id is missing")
        if (values.containsKey("interception_id") == false) throw IllegalArgumentException("Failed to insert item because a reason_id is missing")
        if (values.containsKey("from_date") == false) throw IllegalArgumentException("Failed to insert item because no from date was specified")
        if (values.containsKey("to_date") == false) throw IllegalArgumentException("Failed to insert item because no from date was specified")

        val db = mOpenHelper.writableDatabase

        val id = db.insert(
            "diversions",
            "name",
            values
        )

        if (id > 0) {
            val providerUri =
                ContentUris.withAppendedId(
                    PresentityProviderMetaData.DiversionTableMetaData.Companion.CONTENT_URI,
                    id
                )
            val ctx = context
            ctx?.contentResolver?.notifyChange(providerUri, null)
            return providerUri
        }

        return null
    }

    /**
     * Builds the query with SQLiteQueryBuilder: the URI picks the table and projection map, and
     * item URIs add a key condition with appendWhere, which the builder ANDs with the caller's
     * selection. Only the DIVERSIONS branch reads a row limit. The returned cursor is registered
     * for notifications on the request URI, so its observers learn of later inserts, updates and
     * deletes that notify that URI.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val qb = SQLiteQueryBuilder()
        val limit: String?
        when (URI_MATCHER.match(uri)) {
            DIVERSIONS -> {
                qb.tables = "diversions"
                // The projection map limits requested columns to the names it lists; asking for
                // any other plain column name makes the builder throw IllegalArgumentException.
                qb.projectionMap = DIVERSION_PROJECTION_MAP
                // Taken from the query string, e.g. ".../diversions?limit=10" returns at most 10
                // rows; when the parameter is absent it stays null and no LIMIT is applied.
                limit = uri.getQueryParameter("limit")
            }

            DIVERSION_ID -> {
                qb.tables = "diversions"
                qb.projectionMap = DIVERSION_PROJECTION_MAP
                // The id segment is written into the WHERE text; for ".../diversions/5" with
                // selection "is_active=?" the builder's clause is in effect (_id=5) AND
                // (is_active=?).
                qb.appendWhere("_id=" + uri.pathSegments[1])
                limit = null
            }

            DIVERSION_DIV_ID -> {
                qb.tables = "diversions"
                qb.projectionMap = DIVERSION_PROJECTION_MAP
                qb.appendWhere("diversion_id=" + uri.pathSegments[2])
                limit = null
            }

            HVD_CODES -> {
                qb.tables = "hvd_codes"
                qb.projectionMap = HVDCODE_PROJECTION_MAP
                limit = null
            }

            HVDCODES_HVD_ID -> {
                qb.tables = "hvd_codes"
                qb.projectionMap = HVDCODE_PROJECTION_MAP
                qb.appendWhere("_id=" + uri.pathSegments[1])
                limit = null
            }

            HVDCODES_REASON_ID -> {
                qb.tables = "hvd_codes"
                qb.projectionMap = HVDCODE_PROJECTION_MAP
                qb.appendWhere("hvdcode_id=" + uri.pathSegments[2])
                limit = null
            }

            APP_MENU_ITEM -> {
                qb.tables = "presentity_menus"
                qb.projectionMap = MENUITEM_PROJECTION_MAP
                limit = null
            }

            APP_MENU_ITEM_ID -> {
                qb.tables = "presentity_menus"
                qb.projectionMap = MENUITEM_PROJECTION_MAP
                qb.appendWhere("_id=" + uri.pathSegments[1])
                limit = null
            }

            APP_DATA -> {
                qb.tables = "app_settings"
                qb.projectionMap = APPDATA_PROJECTION_MAP
                limit = null
            }

            APP_DATA_ID -> {
                qb.tables = "app_settings"
                qb.projectionMap = APPDATA_PROJECTION_MAP
                qb.appendWhere("_id=" + uri.pathSegments[1])
                limit = null
            }

            DIALER_HISTORY -> {
                qb.tables = "dialer_history"
                qb.projectionMap = DIALERHISTORY_PROJECTION_MAP
                limit = null
            }

            DIALER_HISTORY_ID -> {
                qb.tables = "dialer_history"
                qb.projectionMap = DIALERHISTORY_PROJECTION_MAP
                qb.appendWhere("_id=" + uri.pathSegments[1])
                limit = null
            }

            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        // An empty sort string makes the builder emit no ORDER BY, so rows come back in SQLite's
        // own order.
        val sort = if (sortOrder == null || sortOrder.length == 0) "" else sortOrder
        val db = mOpenHelper.readableDatabase
        // Group-by and having are null, and limit is null for every branch except DIVERSIONS.
        val c = qb.query(
            db, projection, selection, selectionArgs, null /* no group */,
            null /* no filter */, sort, limit
        )

        // Without a context no notification URI is set, and the cursor will not be told of later
        // changes.
        val ctx = context
        if (ctx != null) {
            c.setNotificationUri(ctx.contentResolver, uri)
        }

        return c
    }

    /**
     * Updates rows by URI with the same split as delete. Collection URIs use the caller's clause
     * unchanged, while item URIs prepend "_id=" or a diversion_id or hvdcode_id test, plus " AND
     * (where)" when where is non-empty. Null or empty values make SQLiteDatabase.update throw
     * IllegalArgumentException. The notification for the URI follows whatever the count, and
     * unknown URIs throw.
     */
    override fun update(uri: Uri, values: ContentValues?, where: String?, whereArgs: Array<String>?): Int {
        val db = mOpenHelper.writableDatabase
        val count: Int
        when (URI_MATCHER.match(uri)) {
            DIVERSIONS -> count = db.update(
                "diversions",
                values,
                where,
                whereArgs
            )

            DIVERSION_ID -> {
                val diversionId = uri.pathSegments[1]
                // Example: ".../diversions/3" with where "is_active=1" updates with "_id=3 AND
                // (is_active=1)"; with where null or "" the clause is just "_id=3".
                count = db
                    .update(
                        "diversions", values, "_id=" + diversionId
                                + (if (!TextUtils.isEmpty(where)) " AND ($where)" else ""),
                        whereArgs
                    )
            }

            DIVERSION_DIV_ID -> {
                val divId = uri.pathSegments[2]
                count = db
                    .update(
                        "diversions",
                        values,
                        "diversion_id=" + divId
                                + (if (!TextUtils.isEmpty(where)) " AND ($where)" else ""),
                        whereArgs
                    )
            }

            HVD_CODES -> count = db.update(
                "hvd_codes",
                values,
                where,
                whereArgs
            )

            HVDCODES_HVD_ID -> {
                val hvdcodeId = uri.pathSegments[1]
                count = db
                    .update(
                        "hvd_codes", values, "_id=" + hvdcodeId
                                + (if (!TextUtils.isEmpty(where)) " AND ($where)" else ""),
                        whereArgs
                    )
            }

            HVDCODES_REASON_ID -> {
                val hvdcodeId = uri.pathSegments[2]
                count = db
                    .update(
                        "hvd_codes",
                        values,
                        "hvdcode_id=" + hvdcodeId
                                + (if (!TextUtils.isEmpty(where)) " AND ($where)" else ""),
                        whereArgs
                    )
            }

            APP_MENU_ITEM -> count = db.update(
                "presentity_menus",
                values,
                where,
                whereArgs
            )

            APP_MENU_ITEM_ID -> {
                val menuId = uri.pathSegments[1]
                val selection = ("_id=" + menuId
                        + if (!TextUtils.isEmpty(where)) " AND ($where)" else "")
                count = db.update(
                    "presentity_menus", values, selection,
                    whereArgs
                )
            }

            APP_DATA -> count = db.update(
                "app_settings",
                values,
                where,
                whereArgs
            )

            APP_DATA_ID -> {
                val appDataId = uri.pathSegments[1]
                val selection = ("_id=" + appDataId
                        + if (!TextUtils.isEmpty(where)) " AND ($where)" else "")
                count = db.update(
                    "app_settings", values, selection,
                    whereArgs
                )
            }

            DIALER_HISTORY -> count = db.update(
                "dialer_history",
                values,
                where,
                whereArgs
            )

            DIALER_HISTORY_ID -> {
                val dialerHistoryId = uri.pathSegments[1]
                val selection2 = ("_id=" + dialerHistoryId
                        + if (!TextUtils.isEmpty(where)) " AND ($where)" else "")
                count = db.update(
                    "dialer_history", values, selection2,
                    whereArgs
                )
            }

            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        val ctx = context
        ctx?.contentResolver?.notifyChange(uri, null)

        return count
    }

    companion object {
        /**
         * Each map is an identity map from a column name to the same name. With a null projection
         * the builder returns the map's columns, and LinkedHashMap keeps them in the order they
         * were put in init.
         */
        private val DIVERSION_PROJECTION_MAP: MutableMap<String, String?>
        private val HVDCODE_PROJECTION_MAP: MutableMap<String, String?>
        private val MENUITEM_PROJECTION_MAP: MutableMap<String, String?>
        private val APPDATA_PROJECTION_MAP: MutableMap<String, String?>
        private val DIALERHISTORY_PROJECTION_MAP: MutableMap<String, String?>
        /**
         * Built once in init: each addURI pairs a path pattern under the provider authority with
         * one of the codes below. match returns NO_MATCH (-1) for anything else, which every CRUD
         * method turns into an IllegalArgumentException.
         */
        private val URI_MATCHER: UriMatcher

        //uri matcher constants
        private const val DIVERSIONS = 1
        private const val DIVERSION_ID = 2
        /**
         * "diversions/limit/#" maps to this code, but no when in query, insert, update, delete or
         * getType has a branch for it, so such URIs reach the else branch and throw.
         */
        private const val DIVERSION_LIMIT = 19
        private const val DIVERSION_DIV_ID = 21
        private const val HVD_CODES = 5
        private const val HVDCODES_HVD_ID = 6
        private const val HVDCODES_REASON_ID = 20
        private const val APP_MENU_ITEM = 9
        private const val APP_MENU_ITEM_ID = 10
        private const val APP_DATA = 11
        private const val APP_DATA_ID = 12
        private const val DIALER_HISTORY = 24
        private const val DIALER_HISTORY_ID = 25

        /**
         * Queues an insert for one menu row instead of writing it, so createDefaultMenuItems can
         * commit all items in one batch. enabled becomes 1 or 2, the encoding the visibility
         * helpers write and getActiveMenuItems filters on. menu_id and action are left unset and
         * end up NULL.
         */
        private fun insertMenuItem(
            operationsList: ArrayList<ContentProviderOperation>,
            title: String,
            description: String,
            type: Int,
            orderValue: Int,
            enabled: Boolean
        ) {
            val values = ContentValues()

            values.put("name", title)
            values.put("description", description)
            values.put("type", type)
            values.put("priority", orderValue)
            values.put("enabled", if (enabled) 1 else 2)

            operationsList.add(
                ContentProviderOperation.newInsert(PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI)
                    .withValues(values).build()
            )
        }

        /**
         * Writes the same description to every menu row whose type is 7, through the resolver, so
         * update on the menu URI sends the change notification.
         */
        private fun setGroupMenuItemDescription(ctx: ContentResolver, description: String) {
            val values = ContentValues()
            values.put("description", description)
            ctx
                .update(
                    PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI,
                    values,
                    "type=7",
                    null
                )
        }

        /**
         * Always passes an empty string, so each type-7 row's description becomes "" rather than
         * NULL.
         */
        fun updateGroupMenuItemDescription(context: Context) {
            val groupInfoText = ""
            setGroupMenuItemDescription(context.contentResolver, groupInfoText)
        }

        /**
         * Shows or hides every menu row of the given type at once, unlike setMenuVisibility, which
         * targets one row by _id. setActiveDiversion calls this with type 2.
         */
        private fun setAppMenuItemVisibility(ctx: ContentResolver, menu: Int, setVisible: Boolean) {
            val values = ContentValues()
            values.put("enabled", if (setVisible) 1 else 2)
            val type = menu
            ctx.update(
                PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI,
                values,
                "type=" + type,
                null
            )
        }

        /**
         * Keeps three things in step from one string: the stored status text, the diversion_status
         * flag, and whether the type-2 menu items are enabled. Non-empty text counts as diverted.
         * For "", the text value becomes NULL, diversion_status becomes "0" and type-2 items get
         * enabled=2.
         */
        fun setActiveDiversion(resolver: ContentResolver, diversionText: String) {
            setActiveDiversionStatusText(resolver, diversionText)

            val currentStatus = diversionText.length != 0
            setActiveDiversionStatus(resolver, currentStatus)
            setAppMenuItemVisibility(resolver, 2, currentStatus)
        }

        /**
         * Upserts the app_settings row named diversion_status_text: a query first checks whether
         * it exists, and the code then inserts or updates. An empty text stores NULL in value. A
         * null cursor ends the method without writing, because return inside the inline use block
         * leaves the whole function. Query, insert and update failures are only logged.
         */
        private fun setActiveDiversionStatusText(ctx: ContentResolver, diversion_status_text: String) {
            try {
                ctx
                    .query(
                        PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI,
                        arrayOf<String>("name"),
                        "name='diversion_status_text'",
                        null,
                        null
                    ).use { c ->
                        if (c == null) return

                        val newDiversionValue = ContentValues()
                        newDiversionValue.put(
                            "name",
                            "diversion_status_text"
                        )
                        if (diversion_status_text.length == 0) {
                            newDiversionValue.putNull("value")
                        } else {
                            newDiversionValue.put("value", diversion_status_text)
                        }
                        // A count of 0 means no row by that name yet, so insert adds it; otherwise
                        // update rewrites name and value on every row carrying that name.
                        if (c.count <= 0) {
                            ctx.insert(PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI, newDiversionValue)
                        } else {
                            ctx.update(
                                PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI, newDiversionValue,
                                "name='diversion_status_text'",
                                null
                            )
                        }
                    }
            } catch (e2: Exception) {
                Log.e("PresentityProvider", Log.getStackTraceString(e2))
            }
        }

        /**
         * Same upsert as setActiveDiversionStatusText, for the row named diversion_status, storing
         * the text "1" for true and "0" for false; isCurrentlyDiverted reads that text back.
         */
        private fun setActiveDiversionStatus(ctx: ContentResolver, status: Boolean) {
            try {
                ctx
                    .query(
                        PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI,
                        arrayOf<String>("value"),
                        "name='diversion_status'",
                        null,
                        null
                    )
                    .use { c ->
                        if (c == null) return

                        val newDiversionValue = ContentValues()
                        newDiversionValue.put(
                            "name",
                            "diversion_status"
                        )
                        newDiversionValue.put("value", if (status) "1" else "0")

                        if (c.count <= 0) {
                            ctx.insert(PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI, newDiversionValue)
                        } else {
                            ctx.update(
                                PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI, newDiversionValue,
                                "name='diversion_status'",
                                null
                            )
                        }
                    }
            } catch (e2: Exception) {
                Log.e("PresentityProvider", Log.getStackTraceString(e2))
            }
        }

        /**
         * Reads the first diversion_status row and returns true only when its value equals "1". A
         * missing row, a NULL value, a null cursor or any exception yields false. The empty sort
         * order reaches query, which then adds no ORDER BY.
         */
        fun isCurrentlyDiverted(resolver: ContentResolver): Boolean {
            var currentStatus = false
            try {

                resolver
                    .query(
                        PresentityProviderMetaData.AppDataTableMetaData.Companion.CONTENT_URI,
                        arrayOf<String>(
                            "data_id",
                            "name",
                            "value"
                        ),
                        "name='diversion_status'",
                        null,
                        ""
                    ).use { c ->
                        if (c == null) return false

                        // moveToNext from the cursor's starting position moves to the first row,
                        // which count > 0 has already shown exists.
                        if (c.count > 0 && c.moveToNext()) {
                            val statusColIndex = c.getColumnIndexOrThrow("value")
                            val currentDiversionState = c.getString(statusColIndex)
                            currentStatus = "1".equals(currentDiversionState, ignoreCase = true)
                        }
                    }
            } catch (e2: Exception) {
                Log.e("PresentityProvider", Log.getStackTraceString(e2))
            }
            return currentStatus
        }

        /**
         * Targets one menu row by its _id, unlike setAppMenuItemVisibility, which targets all rows
         * of a type.
         */
        private fun setMenuVisibility(ctx: ContentResolver, menuId: Int, visible: Boolean) {
            val metaData = PresentityProviderMetaData.AppMenuItemTableMetaData.Companion
            val values = ContentValues()
            values.put("enabled", if (visible) 1 else 2)
            ctx
                .update(
                    metaData.CONTENT_URI,
                    values,
                    "_id=" + menuId,
                    null
                )
        }

        /**
         * Finds the menu rows of type 2 and changes enabled only on the first one the cursor
         * returns, located by its _id. With no such row nothing changes, and errors are only
         * logged.
         */
        fun setOpenPhoneMenuVisibility(resolver: ContentResolver, visible: Boolean) {
            try {
                resolver
                    .query(
                        PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI,
                        arrayOf<String>(
                            "_id",
                            "menu_id",
                            "type",
                            "name"
                        ),
                        "type=2",
                        null,
                        null
                    )
                    .use { c -> // reading menu...
                        if (c == null) return
                        if (c.count > 0) {
                            val indexOfMenuId = c.getColumnIndex("_id")
                            if (c.moveToNext()) setMenuVisibility(resolver, c.getInt(indexOfMenuId), visible)
                        }
                    }
            } catch (e5: Exception) {
                Log.e("PresentityProvider", Log.getStackTraceString(e5))
            }
        }


        /**
         * Returns the enabled menu items as AppMenuItem objects, ordered by priority and then name
         * under the LOCALIZED collation. type 0 means all types: the selection is "enabled=1" for
         * 0 and, for example, "enabled=1 and type=3" for 3. A null cursor or no rows gives an
         * empty list, and an exception midway returns the items read before it.
         */
        fun getActiveMenuItems(
            resolver: ContentResolver,
            type: Int
        ): List<AppMenuItem> {
            val menuList = ArrayList<AppMenuItem>()

            try {
                resolver
                    .query(
                        PresentityProviderMetaData.AppMenuItemTableMetaData.Companion.CONTENT_URI,
                        arrayOf<String>(
                            "_id",
                            "menu_id",
                            "name",
                            "enabled",
                            "priority",
                            "type",
                            "description",
                            "action"
                        ),
                        "enabled=" + 1 + (if (type == 0) "" else " and type=" + type),
                        null,
                        "priority COLLATE LOCALIZED ASC, "
                                + "name COLLATE LOCALIZED ASC"
                    ).use { c ->
                        if (c == null) return@use

                        // The column indexes are fetched once before the loop; every column read
                        // here is in the requested projection, so none is missing.
                        if (c.count > 0) {
                            // reading menu...
                            val menuNameIndex = c.getColumnIndex("name")
                            val menuTypeIndex = c.getColumnIndex("type")
                            val menuDescIndex = c.getColumnIndex("description")
                            val menuActionIndex = c.getColumnIndex("action")
                            val menuPriorityIndex = c.getColumnIndex("priority")

                            while (c.moveToNext()) {
                                // A NULL name or action becomes "", while a NULL description is
                                // passed on as null; MainMenuItemType.parseValue converts the
                                // stored integer type.
                                val mainItemMenuText = c.getString(menuNameIndex) ?: ""
                                val mainItemTypeValue = c.getInt(menuTypeIndex)
                                val mainItemType = MainMenuItemType.parseValue(mainItemTypeValue)
                                val mainItemAction = c.getString(menuActionIndex) ?: ""
                                val mainItemDescription = c.getString(menuDescIndex)
                                val mainItemPriority = c.getInt(menuPriorityIndex)

                                val item = AppMenuItem(mainItemMenuText, mainItemType, mainItemAction, mainItemDescription, mainItemPriority)
                                menuList.add(item)
                            }
                        }
                    }
            } catch (e5: Exception) {
                Log.e("PresentityProvider", Log.getStackTraceString(e5))
            }

            return menuList
        }

        /**
         * Records one dialer call stamped with the current time. It returns true when the provider
         * gave back a row URI and false when insert returned null; exceptions from the resolver
         * are not caught here.
         */
        fun addOutboundCall(resolver: ContentResolver, destination: String, accessnumber: String): Boolean {
            val now = Instant.now()
            val millis = now.millis
            // Epoch milliseconds from Joda-Time's Instant, stored as their decimal string.
            val nowString = millis.toString()

            val values = ContentValues().apply {
                put("mexnumber", accessnumber)
                put("phonenumber", destination)
                put("called_when", nowString)
            }

            return resolver.insert(PresentityProviderMetaData.DialerHistoryTableMetaData.Companion.CONTENT_URI, values) != null
        }

        /**
         * Runs once when the class is initialized, filling the projection maps and registering
         * every URI pattern before any CRUD method can match a URI.
         */
        init {
            DIVERSION_PROJECTION_MAP = LinkedHashMap()
            DIVERSION_PROJECTION_MAP["_id"] = "_id"
            DIVERSION_PROJECTION_MAP["name"] = "name"
            DIVERSION_PROJECTION_MAP["diversion_id"] = "diversion_id"
            DIVERSION_PROJECTION_MAP["from_date"] = "from_date"
            DIVERSION_PROJECTION_MAP["to_date"] = "to_date"
            DIVERSION_PROJECTION_MAP["otherPartyNumber"] = "otherPartyNumber"
            DIVERSION_PROJECTION_MAP["description"] = "description"
            DIVERSION_PROJECTION_MAP["sourceAddress"] = "sourceAddress"
            DIVERSION_PROJECTION_MAP["is_removable"] = "is_removable"
            DIVERSION_PROJECTION_MAP["open_diversion"] = "open_diversion"
            DIVERSION_PROJECTION_MAP["interception_id"] = "interception_id"
            DIVERSION_PROJECTION_MAP["is_continuos"] = "is_continuos"
            DIVERSION_PROJECTION_MAP["is_modifiable"] = "is_modifiable"
            DIVERSION_PROJECTION_MAP["is_active"] = "is_active"
            DIVERSION_PROJECTION_MAP["is_NWD"] = "is_NWD"
            DIVERSION_PROJECTION_MAP["message"] = "message"

            HVDCODE_PROJECTION_MAP = LinkedHashMap()
            HVDCODE_PROJECTION_MAP["_id"] = "_id"
            HVDCODE_PROJECTION_MAP["hvdcode_id"] = "hvdcode_id"
            HVDCODE_PROJECTION_MAP["name"] = "name"
            HVDCODE_PROJECTION_MAP["allow_continuos_diversion"] = "allow_continuos_diversion"
            HVDCODE_PROJECTION_MAP["allow_from_date"] = "allow_from_date"
            HVDCODE_PROJECTION_MAP["allow_from_time"] = "allow_from_time"
            HVDCODE_PROJECTION_MAP["allow_next_working_day"] = "allow_next_working_day"
            HVDCODE_PROJECTION_MAP["allow_open"] = "allow_open"
            HVDCODE_PROJECTION_MAP["default_open"] = "default_open"
            HVDCODE_PROJECTION_MAP["allow_to_date"] = "allow_to_date"
            HVDCODE_PROJECTION_MAP["allow_to_time"] = "allow_to_time"
            HVDCODE_PROJECTION_MAP["default_num_days"] = "default_num_days"
            HVDCODE_PROJECTION_MAP["default_num_hours"] = "default_num_hours"
            HVDCODE_PROJECTION_MAP["default_num_mins"] = "default_num_mins"
            HVDCODE_PROJECTION_MAP["description"] = "description"
            HVDCODE_PROJECTION_MAP["default_continuos"] = "default_continuos"
            HVDCODE_PROJECTION_MAP["default_next_working_day"] = "default_next_working_day"

            MENUITEM_PROJECTION_MAP = LinkedHashMap()
            MENUITEM_PROJECTION_MAP["_id"] = "_id"
            MENUITEM_PROJECTION_MAP["menu_id"] = "menu_id"
            MENUITEM_PROJECTION_MAP["name"] = "name"
            MENUITEM_PROJECTION_MAP["action"] = "action"
            MENUITEM_PROJECTION_MAP["enabled"] = "enabled"
            MENUITEM_PROJECTION_MAP["type"] = "type"
            MENUITEM_PROJECTION_MAP["description"] = "description"
            MENUITEM_PROJECTION_MAP["priority"] = "priority"

            APPDATA_PROJECTION_MAP = LinkedHashMap()
            APPDATA_PROJECTION_MAP["_id"] = "_id"
            APPDATA_PROJECTION_MAP["data_id"] = "data_id"
            APPDATA_PROJECTION_MAP["name"] = "name"
            APPDATA_PROJECTION_MAP["value"] = "value"
            APPDATA_PROJECTION_MAP["description"] = "description"

            DIALERHISTORY_PROJECTION_MAP = LinkedHashMap()
            DIALERHISTORY_PROJECTION_MAP["_id"] = "_id"
            DIALERHISTORY_PROJECTION_MAP["mexnumber"] = "mexnumber"
            DIALERHISTORY_PROJECTION_MAP["phonenumber"] = "phonenumber"
            DIALERHISTORY_PROJECTION_MAP["called_when"] = "called_when"

            URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "diversions", DIVERSIONS)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "diversions/#", DIVERSION_ID)
            // The literal segment "id" keeps this apart from "diversions/#":
            // ".../diversions/id/42" matches DIVERSION_DIV_ID and ".../diversions/42" matches
            // DIVERSION_ID.
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "diversions/id/#", DIVERSION_DIV_ID)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "diversions/limit/#", DIVERSION_LIMIT)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "hvdcode", HVD_CODES)
            // "#" matches only numeric segments, so ".../hvdcode/reason/9" matches
            // HVDCODES_REASON_ID while ".../hvdcode/9" matches HVDCODES_HVD_ID.
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "hvdcode/reason/#", HVDCODES_REASON_ID)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "hvdcode/#", HVDCODES_HVD_ID)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "menuitem", APP_MENU_ITEM)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "menuitem/#", APP_MENU_ITEM_ID)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "setting", APP_DATA)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "setting/#", APP_DATA_ID)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "dialercall", DIALER_HISTORY)
            URI_MATCHER.addURI("com.ixdatix.Presentity.provider", "dialercall/#", DIALER_HISTORY_ID)
        }
    }
}
