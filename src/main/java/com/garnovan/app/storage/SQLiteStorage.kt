/*
 * Runs a JSON-packet storage protocol over a local SQLite database that holds sessions and
 * messages. execute decodes a packet on one background thread and passes its operations array to
 * executeBatch. The callback then gets a JSON array with one {ok, value, error} entry per
 * operation. A batch runs inside a single transaction with a savepoint per operation, so a failing
 * operation is undone and reported while the rest still commit. apply sends each operation either
 * to row reads and writes or to migrate, which stages rows per source in migration_rows and copies
 * them into the live tables once their counts match.
 */
package com.garnovan.app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.os.Build
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.File
import java.io.StringReader
import java.util.concurrent.Executors

internal class SQLiteStorage(
    context: Context,
    databaseName: String = "garnovan.sqlite3"
) {
    /**
     * A single worker thread runs every packet and the close cleanup in submission order, so
     * database access and the statement cache are never used from two threads at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * serializeNulls keeps the "value" and "error" keys in each result even when they are null.
     */
    private val gson = GsonBuilder().serializeNulls().create()
    private val helper = Helper(context, databaseName)
    /**
     * Compiled statements keyed by their SQL text. Read statements use a "query:" prefix. Each
     * statement is bound, run and cleared before reuse.
     */
    private val statements = mutableMapOf<String, SQLiteStatement>()
    private var profile: MutableMap<String, Long>? = null

    /**
     * The callback runs on the worker thread and gets either (response, null) or (null, message).
     * Any exception outside the per-operation handling, such as malformed JSON or a missing
     * operations array, fails the whole packet with the exception's message or a fallback text.
     */
    fun execute(packet: String, callback: (String?, String?) -> Unit) {
        executor.execute {
            try {
                val decoded = measure("packetDecode") {
                    JsonParser().parse(packet).asJsonObject
                }
                val operations =
                    decoded.getAsJsonArray("operations")
                val results = executeBatch(operations)
                val response = measure("responseEncode") {
                    gson.toJson(results)
                }
                callback(response, null)
            } catch (error: Exception) {
                callback(null, error.message ?: "数据库操作失败")
            }
        }
    }

    /**
     * Returns one result map per operation, in input order.
     */
    private fun executeBatch(
        operations: JsonArray
    ): List<Map<String, Any?>> {
        val database = helper.writableDatabase
        // A batch made only of "info" bypasses the transaction. In a larger batch, "info" and
        // "flush" go through apply like any other kind and are reported as failed operations.
        if (
            operations.size() == 1 &&
            operations[0].asJsonObject["kind"]
                .asString == "info"
        ) {
            return listOf(
                mapOf(
                    "ok" to true,
                    "value" to info(),
                    "error" to null
                )
            )
        }
        if (
            operations.size() == 1 &&
            operations[0].asJsonObject["kind"]
                .asString == "flush"
        ) {
            database.rawQuery(
                "PRAGMA wal_checkpoint(FULL)",
                null
            ).use { cursor -> cursor.moveToFirst() }
            return listOf(
                mapOf(
                    "ok" to true,
                    "value" to true,
                    "error" to null
                )
            )
        }
        val results = mutableListOf<Map<String, Any?>>()
        // The outer transaction is committed once at the end, so every successful operation in the
        // batch becomes durable together.
        measure("begin") { database.beginTransaction() }
        try {
            operations.forEach { element ->
                measure("savepoints") {
                    // The same savepoint name is reused for each operation. Each one is released
                    // or rolled back before the next begins, so they never nest.
                    database.execSQL(
                        "SAVEPOINT storage_operation"
                    )
                }
                try {
                    val value = apply(
                        database,
                        element.asJsonObject
                    )
                    measure("savepoints") {
                        database.execSQL(
                            "RELEASE SAVEPOINT storage_operation"
                        )
                    }
                    results.add(
                        mapOf(
                            "ok" to true,
                            "value" to value,
                            "error" to null
                        )
                    )
                } catch (error: Exception) {
                    // Rolling back to the savepoint undoes only this operation's changes, and the
                    // release then closes it. For example, a bulk_add whose third record has a
                    // duplicate id loses its first two inserts too, while earlier operations in
                    // the batch are kept. If these statements themselves throw, the finally block
                    // ends the transaction without success and nothing in the batch commits.
                    database.execSQL(
                        "ROLLBACK TO SAVEPOINT storage_operation"
                    )
                    database.execSQL(
                        "RELEASE SAVEPOINT storage_operation"
                    )
                    results.add(
                        mapOf(
                            "ok" to false,
                            "value" to null,
                            "error" to
                                (error.message ?: "数据库操作失败")
                        )
                    )
                }
            }
            // This is reached even when some operations failed, because their errors were caught
            // and rolled back individually.
            database.setTransactionSuccessful()
        } finally {
            measure("commit") { database.endTransaction() }
        }
        return results
    }

    /**
     * The directory is the parent folder of the database file, or an empty string when the path
     * has no parent.
     */
    private fun info(): Map<String, Any?> {
        val database = helper.writableDatabase
        return mapOf(
            "directory" to (File(database.path).parent ?: ""),
            "database" to database.path,
            "sessions" to count(database, "sessions"),
            "messages" to count(database, "messages")
        )
    }

    private fun apply(
        database: SQLiteDatabase,
        operation: JsonObject
    ): Any? {
        // Migration kinds are checked before "table" is read, because those operations are
        // identified by "source" rather than by a table.
        val kind = required(operation, "kind").asString
        if (kind.startsWith("migration_")) {
            return migrate(database, operation)
        }
        val legacyIndex =
            required(operation, "table").asString
        // Only "session" and "chat" map to tables. Any other value fails the operation before its
        // kind is looked at.
        val table = tableName(legacyIndex)
        return when (kind) {
            "get" -> queryString(
                database,
                "SELECT data FROM $table WHERE id=?",
                arrayOf(required(operation, "id").asString)
            )
            "list" -> {
                // A session filter counts only when it is a JSON string. Numbers, objects and JSON
                // null all mean "no filter".
                val session =
                    operation["session"]?.takeUnless {
                        it.isJsonNull
                    }?.let(::scalarText)
                if (
                    session != null &&
                    legacyIndex != "chat"
                ) {
                    throw IllegalStateException("不支持的查询")
                }
                // Rows are ordered by id as text, ascending unless "reverse" is true.
                queryTableTexts(
                    database,
                    table,
                    session,
                    if (
                        operation["reverse"]?.asBoolean == true
                    ) "DESC" else "ASC"
                )
            }
            "add", "put" -> write(
                database,
                legacyIndex,
                required(operation, "data").asString,
                if (kind == "add") "INSERT" else "INSERT OR REPLACE"
            )
            "delete" -> {
                // Returns null whether or not a row matched.
                database.delete(
                    table,
                    "id=?",
                    arrayOf(required(operation, "id").asString)
                )
                null
            }
            "clear" -> {
                database.delete(table, null, null)
                null
            }
            "delete_session" -> {
                if (legacyIndex != "chat") {
                    throw IllegalStateException("不支持的操作")
                }
                // This returns the number of message rows deleted, which becomes the operation's
                // value.
                database.delete(
                    "messages",
                    "session_id=?",
                    arrayOf(required(operation, "session").asString)
                )
            }
            "bulk_add" -> {
                // Returns the id of the last record written, or an empty string when "records" is
                // missing or empty. Any failing record aborts the whole operation.
                var last = ""
                operation.getAsJsonArray("records")?.forEach { record ->
                    last = write(
                        database,
                        legacyIndex,
                        record.asString,
                        "INSERT"
                    )
                }
                last
            }
            else -> throw IllegalStateException("未知的存储操作 $kind")
        }
    }

    /**
     * Returns the id parsed from data. The row keeps the original text unchanged, so other fields
     * never need to be decoded here.
     */
    private fun write(
        database: SQLiteDatabase,
        index: String,
        data: String,
        verb: String
    ): String {
        val (id, session) = measure("identity") {
            identity(data)
        }
        val table = tableName(index)
        // Only message rows store session_id. For sessions, a session_id in the data is parsed but
        // ignored.
        val sql = if (index == "chat") {
            "$verb INTO $table(id,session_id,data) VALUES(?,?,?)"
        } else "$verb INTO $table(id,data) VALUES(?,?)"
        measure("sqlWrite") {
            val statement =
                statements.getOrPut(sql) {
                    database.compileStatement(sql)
                }
            if (index == "chat") {
                // For example, {"id":"m1","session_id":"s1"} binds m1, s1 and the full text. The
                // same record with session_id null reaches this check with no session and fails.
                val sessionId = session
                    ?: throw IllegalArgumentException(
                        "缺少 session_id"
                    )
                statement.bindString(
                    1,
                    id
                )
                statement.bindString(
                    2,
                    sessionId
                )
                statement.bindString(3, data)
            } else {
                statement.bindString(1, id)
                statement.bindString(2, data)
            }
            // Bindings are cleared even when execute throws, such as on a duplicate id with plain
            // INSERT, so a cached statement never carries stale values into its next use.
            try {
                statement.execute()
            } finally {
                statement.clearBindings()
            }
        }
        return id
    }

    /**
     * Scans the top-level object with a streaming reader and reads only "id" and "session_id",
     * skipping every other value without building a tree.
     */
    private fun identity(
        data: String
    ): Pair<String, String?> {
        var id: String? = null
        var session: String? = null
        JsonReader(StringReader(data)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> {
                        // A numeric id such as 5 is rejected rather than turned into text. If "id"
                        // appears twice, the last one wins.
                        if (
                            reader.peek() !=
                            JsonToken.STRING
                        ) {
                            throw IllegalArgumentException(
                                "记录 ID 必须为字符串"
                            )
                        }
                        id = reader.nextString()
                    }
                    "session_id" -> {
                        if (
                            reader.peek() ==
                            JsonToken.NULL
                        ) {
                            reader.nextNull()
                        } else {
                            if (
                                reader.peek() !=
                                JsonToken.STRING
                            ) {
                                throw IllegalArgumentException(
                                    "session_id 必须为字符串"
                                )
                            }
                            session = reader.nextString()
                        }
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Any content after the closing brace makes the record invalid, so only a single JSON
            // object is accepted.
            if (reader.peek() !=
                JsonToken.END_DOCUMENT
            ) {
                throw IllegalArgumentException(
                    "记录格式错误"
                )
            }
        }
        // A missing id and an empty-string id both fail the same way.
        val resolved = id?.takeIf {
            it.isNotEmpty()
        } ?: throw IllegalArgumentException(
            "记录 ID 不能为空"
        )
        return resolved to session
    }

    private fun tableName(index: String): String =
        when (index) {
            "session" -> "sessions"
            "chat" -> "messages"
            else -> throw IllegalStateException("未知的数据表")
        }

    private fun required(
        objectValue: JsonObject,
        name: String
    ): JsonElement =
        objectValue[name]
            ?: throw IllegalStateException(
                "缺少参数 $name"
            )

    private fun scalarText(
        value: JsonElement
    ): String? =
        if (
            !value.isJsonPrimitive ||
            !value.asJsonPrimitive.isString
        ) null else value.asString

    /**
     * simpleQueryForString reads the first column of the first row. An empty result raises
     * SQLiteDoneException, which becomes null here.
     */
    private fun queryString(
        database: SQLiteDatabase,
        sql: String,
        args: Array<String>
    ): String? {
        val statement =
            statements.getOrPut("query:$sql") {
                database.compileStatement(sql)
            }
        args.forEachIndexed { index, value ->
            statement.bindString(index + 1, value)
        }
        return try {
            statement.simpleQueryForString()
        } catch (_: SQLiteDoneException) {
            null
        } finally {
            statement.clearBindings()
        }
    }

    /**
     * Collects matching ids first, then loads each row's data through the cached single-row
     * statement. A row deleted in between would yield an empty string.
     */
    private fun queryTableTexts(
        database: SQLiteDatabase,
        table: String,
        session: String?,
        order: String
    ): List<String> {
        val ids = mutableListOf<String>()
        database.rawQuery(
            "SELECT id FROM $table${
                if (session == null) "" else " WHERE session_id=?"
            } ORDER BY id $order",
            if (session == null) emptyArray() else arrayOf(session)
        ).use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getString(0))
        }
        return ids.map { id ->
            queryString(
                database,
                "SELECT data FROM $table WHERE id=?",
                arrayOf(id)
            ).orEmpty()
        }
    }

    /**
     * Loads the staged texts for one source and kind, in id order.
     */
    private fun queryMigrationTexts(
        database: SQLiteDatabase,
        source: String,
        table: String
    ): List<String> {
        val ids = mutableListOf<String>()
        database.rawQuery(
            "SELECT id FROM migration_rows " +
                "WHERE source=? AND kind=? ORDER BY id",
            arrayOf(source, table)
        ).use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getString(0))
        }
        return ids.map { id ->
            queryString(
                database,
                "SELECT data FROM migration_rows " +
                    "WHERE source=? AND kind=? AND id=?",
                arrayOf(source, table, id)
            ).orEmpty()
        }
    }

    private fun migrate(
        database: SQLiteDatabase,
        operation: JsonObject
    ): Boolean {
        // Every migration kind needs "source", even migration_status.
        val source = required(operation, "source").asString
        return when (required(operation, "kind").asString) {
            "migration_status" ->
                countWhere(
                    database,
                    "migrations",
                    "source=?",
                    arrayOf(source)
                ) > 0
            "migration_reset" -> {
                database.delete(
                    "migration_rows",
                    "source=?",
                    arrayOf(source)
                )
                true
            }
            "migration_chunk" -> {
                // tableName is called only to reject any kind other than "session" or "chat". Its
                // result is not used.
                val index =
                    required(operation, "table").asString
                tableName(index)
                operation.getAsJsonArray("records")?.forEach { element ->
                    val data = element.asString
                    // INSERT OR REPLACE on the (source, kind, id) key lets a resent chunk
                    // overwrite its staged rows instead of failing as a duplicate.
                    database.execSQL(
                        "INSERT OR REPLACE INTO " +
                            "migration_rows(source,kind,id,data) " +
                            "VALUES(?,?,?,?)",
                        arrayOf(
                            source,
                            index,
                            identity(data).first,
                            element.asString
                        )
                    )
                }
                true
            }
            "migration_finish" -> {
                // A source already recorded in migrations finishes again as a no-op returning
                // true, so a repeated finish changes nothing.
                if (
                    countWhere(
                        database,
                        "migrations",
                        "source=?",
                        arrayOf(source)
                    ) > 0
                ) return true
                // The map keeps insertion order, so sessions are checked and copied before
                // messages. A missing or non-numeric "session" count becomes null and fails the
                // check below.
                val expected = mapOf(
                    "session" to operation["session"]?.let {
                        scalarNumber(it)
                    },
                    "chat" to operation["chat"]?.asInt
                )
                expected.forEach { (index, expectedCount) ->
                    val actual = countWhere(
                        database,
                        "migration_rows",
                        "source=? AND kind=?",
                        arrayOf(source, index)
                    )
                    // For example, expecting session 2 and chat 5 with 2 session rows and 4 chat
                    // rows staged copies the sessions and then throws on chat. The savepoint
                    // rollback then removes those copies, and the staged rows stay for a retry.
                    if (
                        expectedCount == null ||
                        actual != expectedCount
                    ) {
                        throw IllegalStateException(
                            "$index 迁移数量不一致，原 IndexedDB 数据已保留"
                        )
                    }
                    queryMigrationTexts(
                        database,
                        source,
                        index
                    ).forEach {
                        // INSERT OR IGNORE keeps any live row that already has the same id, so
                        // migrated data never overwrites existing data.
                        write(
                            database,
                            index,
                            it,
                            "INSERT OR IGNORE"
                        )
                    }
                }
                // Recording the source and clearing its staging rows happen in the same savepoint
                // as the copies, so a finished migration is either complete or not recorded.
                database.execSQL(
                    "INSERT INTO migrations(source) VALUES(?)",
                    arrayOf(source)
                )
                database.delete(
                    "migration_rows",
                    "source=?",
                    arrayOf(source)
                )
                true
            }
            else -> throw IllegalStateException("未知的迁移操作")
        }
    }

    /**
     * Returns null for anything that is not a JSON number, including numeric strings.
     */
    private fun scalarNumber(value: JsonElement): Int? =
        if (
            !value.isJsonPrimitive ||
            !value.asJsonPrimitive.isNumber
        ) null else value.asInt

    private fun count(
        database: SQLiteDatabase,
        table: String
    ): Int = countWhere(
        database,
        table,
        "1",
        emptyArray()
    )

    /**
     * The table and where text are pasted into the SQL, and only the values go through args.
     * Callers in this class pass fixed names.
     */
    private fun countWhere(
        database: SQLiteDatabase,
        table: String,
        where: String,
        args: Array<String>
    ): Int =
        database.rawQuery(
            "SELECT count(*) FROM $table WHERE $where",
            args
        ).use {
            it.moveToFirst()
            it.getInt(0)
        }

    /**
     * Cleanup is queued behind any packets already submitted, so those finish before the
     * statements and the helper close. shutdown then stops the executor from taking further tasks.
     */
    fun close() {
        executor.execute {
            statements.values.forEach { it.close() }
            statements.clear()
            helper.close()
        }
        executor.shutdown()
    }

    // Adds the elapsed nanoseconds of the action to the stage total while profiling is on.
    private inline fun <Return> measure(
        stage: String,
        action: () -> Return
    ): Return {
        // With no profile map, the action runs untimed.
        val destination = profile
            ?: return action()
        val started = System.nanoTime()
        try {
            return action()
        } finally {
            destination[stage] = (destination[stage] ?: 0) +
                System.nanoTime() - started
        }
    }

    /**
     * Opens the database with write-ahead logging and full synchronous writes. Schema version 1 is
     * created once, and onUpgrade does nothing.
     */
    private class Helper(
        context: Context,
        name: String
    ) : SQLiteOpenHelper(context, name, null, 1) {
        init {
            setWriteAheadLoggingEnabled(true)
            if (
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P
            ) {
                // On Android P and later, the open flags and synchronous mode are also set through
                // the open parameters.
                setOpenParams(
                    SQLiteDatabase.OpenParams
                        .Builder()
                        .addOpenFlags(
                            SQLiteDatabase.CREATE_IF_NECESSARY or
                                SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
                        )
                        .setSynchronousMode("FULL")
                        .build()
                )
            }
        }

        override fun onConfigure(database: SQLiteDatabase) {
            // This runs on every open, so synchronous=FULL applies on all API levels, including
            // those before P.
            database.execSQL("PRAGMA synchronous=FULL")
        }

        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS sessions (" +
                    "id TEXT PRIMARY KEY NOT NULL, data TEXT NOT NULL)"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS messages (" +
                    "id TEXT PRIMARY KEY NOT NULL, " +
                    "session_id TEXT NOT NULL, data TEXT NOT NULL)"
            )
            // This index matches the session filter and the id ordering used by list queries on
            // messages.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS messages_session " +
                    "ON messages(session_id, id)"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS migrations (" +
                    "source TEXT PRIMARY KEY NOT NULL)"
            )
            // Staged rows are keyed by source, kind and id, so different sources can stage the
            // same record id without colliding.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS migration_rows (" +
                    "source TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "id TEXT NOT NULL, data TEXT NOT NULL, " +
                    "PRIMARY KEY(source, kind, id))"
            )
        }

        override fun onUpgrade(
            database: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) = Unit
    }
}
