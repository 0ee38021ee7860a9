/*
 * Checks the mybStorage channel that HomeActivity registers on its WebView, which
 * ShadowWebViewCompat stands behind. A message is an id line followed by a JSON batch of
 * operations. The reply is a JSON header echoing the id, a newline, and a JSON array with one
 * result for each operation, in order. The tests cover add, put, list and delete on the session
 * and chat tables, info and flush, staged IndexedDB migration, refusals by origin or frame, and
 * data that lasts past the activity.
 */
package com.garnovan.app.storage

import com.garnovan.app.HostTest
import com.garnovan.app.ShadowWebViewCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page's "mybStorage" channel, from HomeActivity's start to SQLite and back. */
class PageStorageTest : HostTest() {
    private val gson = Gson()

    /**
     * The string "null" is the origin the bundled page reports, and the default is a main frame.
     * Replies arrive asynchronously, and single() fails if more than one comes back.
     */
    private fun send(message: String, origin: String = "null", mainFrame: Boolean = true): String {
        val replies = ShadowWebViewCompat.post("mybStorage", message, origin, mainFrame)
        await("the storage reply") { replies.isNotEmpty() }
        return replies.single()
    }

    /** Runs one batch and gives each operation's {ok, value, error}. */
    private fun batch(vararg operations: Map<String, Any?>): JsonArray {
        // The header must echo the id from the first line of the request.
        val reply = send("42\n" + gson.toJson(mapOf("operations" to operations)))
        assertEquals("""{"id":"42"}""", reply.substringBefore('\n'))
        return JsonParser.parseString(reply.substringAfter('\n')).asJsonArray
    }

    /**
     * Gson drops null fields by default, so a record made without a session has no session_id key
     * at all.
     */
    private fun record(id: String, session: String? = null) = gson.toJson(mapOf("id" to id, "session_id" to session, "text" to "t$id"))

    /**
     * A null table is likewise dropped from the serialized operation.
     */
    private fun op(kind: String, table: String? = null, vararg fields: Pair<String, Any?>) =
        mapOf("kind" to kind, "table" to table) + fields

    private fun value(result: JsonArray, index: Int) = result[index].asJsonObject["value"]

    @Test
    fun pageSavesAndReadsARecord() {
        launch()
        val result = batch(op("add", "session", "data" to record("s1")), op("get", "session", "id" to "s1"))
        assertTrue(result[0].asJsonObject["ok"].asBoolean)
        assertEquals(record("s1"), value(result, 1).asString)
    }

    @Test
    fun batchOperationsOnSessionsAndMessages() {
        launch()
        val result = batch(
            op("bulk_add", "chat", "records" to listOf(record("m1", "a"), record("m2", "a"), record("m3", "b"))),
            op("put", "chat", "data" to gson.toJson(mapOf("id" to "m1", "session_id" to "a", "text" to "new"))),
            op("add", "chat", "data" to record("m2", "a")),
            op("add", "chat", "data" to record("m9")),
            op("list", "chat", "session" to "a", "reverse" to true),
            op("list", "chat"),
            op("delete_session", "chat", "session" to "a"),
            op("delete", "chat", "id" to "m3"),
            op("list", "chat"),
            op("add", "session", "data" to record("s1")),
            op("list", "session", "session" to "a"),
            op("clear", "session"),
            op("list", "session"),
        )
        // bulk_add answers with the id of the last record it added.
        assertEquals("m3", value(result, 0).asString)
        // add refuses an id that already exists, whereas put at index 1 replaced m1.
        assertFalse(result[2].asJsonObject["ok"].asBoolean)
        // m9 has no session_id, so it is refused for the chat table.
        assertEquals("缺少 session_id", result[3].asJsonObject["error"].asString)
        val reversed = value(result, 4).asJsonArray.map { JsonParser.parseString(it.asString).asJsonObject["id"].asString }
        // Only m1 and m2 belong to session a, and reverse lists them last first.
        assertEquals(listOf("m2", "m1"), reversed)
        assertTrue(value(result, 4).asJsonArray[1].asString.contains("new"))
        // Listing with no session returns all three chat records.
        assertEquals(3, value(result, 5).asJsonArray.size())
        // delete_session answers with the number of records removed: m1 and m2.
        assertEquals(2, value(result, 6).asInt)
        assertEquals(0, value(result, 8).asJsonArray.size())
        // The session table cannot be listed by session.
        assertEquals("不支持的查询", result[10].asJsonObject["error"].asString)
        assertEquals(0, value(result, 12).asJsonArray.size())
    }

    @Test
    fun infoAndFlushRunAloneInABatch() {
        launch()
        batch(op("bulk_add", "chat", "records" to listOf(record("m1", "a"), record("m2", "a"))))
        val info = value(batch(op("info")), 0).asJsonObject
        assertEquals(2, info["messages"].asInt)
        // Only chat records were added, so the session count is 0.
        assertEquals(0, info["sessions"].asInt)
        assertTrue(info["database"].asString.endsWith("garnovan.sqlite3"))
        assertTrue(value(batch(op("flush")), 0).asBoolean)
    }

    @Test
    fun indexedDbMigrationStagesChecksAndCopies() {
        launch()
        val source = "source" to "idb"
        assertFalse(value(batch(op("migration_status", null, source)), 0).asBoolean)
        batch(op("migration_chunk", "session", source, "records" to listOf(record("s1"), record("s2"))))
        // s2 is staged twice but counted once, which is why a finish expecting 3 sessions fails
        // and one expecting 2 succeeds.
        batch(op("migration_chunk", "session", source, "records" to listOf(record("s2"))))
        batch(op("migration_chunk", "chat", source, "records" to listOf(record("m1", "s1"))))
        val wrong = batch(op("migration_finish", null, source, "session" to 3, "chat" to 1))
        assertEquals("session 迁移数量不一致，原 IndexedDB 数据已保留", wrong[0].asJsonObject["error"].asString)
        // A refused finish leaves the migration not done, and the staged data stays in place.
        assertFalse(value(batch(op("migration_status", null, source)), 0).asBoolean)
        val done = batch(op("migration_finish", null, source, "session" to 2, "chat" to 1),
            op("migration_status", null, source), op("list", "session"), op("list", "chat", "session" to "s1"))
        assertTrue(value(done, 0).asBoolean)
        assertTrue(value(done, 1).asBoolean)
        assertEquals(2, value(done, 2).asJsonArray.size())
        // The finished migration copied both sessions and the one chat record for s1.
        assertEquals(1, value(done, 3).asJsonArray.size())
        batch(op("migration_chunk", "chat", "source" to "other", "records" to listOf(record("m5", "s1"))),
            op("migration_reset", null, "source" to "other"))
        // Resetting the source discarded its staged chat record, so a finish expecting 1 chat
        // record fails.
        val reset = batch(op("migration_finish", null, "source" to "other", "session" to 0, "chat" to 1))
        assertEquals("chat 迁移数量不一致，原 IndexedDB 数据已保留", reset[0].asJsonObject["error"].asString)
    }

    @Test
    fun untrustedCallersAndBadRequestsAreRefused() {
        val activity = launch().get()
        val denied = """{"error":"storage access denied"}""" + "\n"
        // A foreign origin and a subframe are refused before the id line is even read.
        assertEquals(denied, send("1\n{}", origin = "https://example.com"))
        assertEquals(denied, send("1\n{}", mainFrame = false))
        assertEquals("""{"error":"Invalid storage request ID"}""" + "\n", send("no id line"))
        // An unknown kind and an unknown table fail only their own operation, and the batch itself
        // still gets a reply.
        val unknown = batch(op("rename", "session"), op("get", "files", "id" to "x"))
        assertEquals("未知的存储操作 rename", unknown[0].asJsonObject["error"].asString)
        assertEquals("未知的数据表", unknown[1].asJsonObject["error"].asString)
        webView(activity).loadUrl("https://example.com/index.html")
        // Once the WebView has loaded a remote page, even the "null" origin is refused.
        assertEquals(denied, send("1\n{}"))
    }

    @Test
    fun dataOutlivesTheChannel() {
        val first = launch()
        batch(op("add", "session", "data" to record("kept")))
        first.pause().stop().destroy()
        // Destroying the activity removes its listener, while the records stay in SQLite for the
        // next launch.
        assertTrue(ShadowWebViewCompat.LISTENERS.isEmpty())
        launch()
        assertEquals(record("kept"), value(batch(op("get", "session", "id" to "kept")), 0).asString)
    }
}
