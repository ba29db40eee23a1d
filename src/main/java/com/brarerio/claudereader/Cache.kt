package com.brarerio.claudereader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Local store of messages (m) and replies (r), one SQLite file per server URL,
// plus a saved copy of the session list. Stored rows are replayed through the
// same Relay.message/reply helpers the live path uses.
class Cache(private val context: Context, url: String) : SQLiteOpenHelper(context, "history-${Integer.toHexString(url.hashCode())}.db", null, 1) {
	private val sessionsFile = File(context.filesDir, "sessions-${Integer.toHexString(url.hashCode())}.json")

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

	override fun onCreate(db: SQLiteDatabase) {
		for (table in listOf("m", "r")) {
			db.execSQL("CREATE TABLE $table (id INTEGER PRIMARY KEY, session TEXT NOT NULL, created INTEGER NOT NULL, json TEXT NOT NULL)")
			db.execSQL("CREATE INDEX ${table}_session ON $table (session, created)")
		}
	}

	fun put(h: History) {
		if (h.rawMessages.isEmpty() && h.rawReplies.isEmpty() && h.since <= 0) return
		val db = writableDatabase
		db.beginTransaction()
		try {
			for (j in h.rawMessages) save(db, "m", j)
			for (j in h.rawReplies) save(db, "r", j)
			// Drop everything created before since.
			if (h.since > 0) for (table in listOf("m", "r")) db.delete(table, "created < ?", arrayOf(h.since.toString()))
			db.setTransactionSuccessful()
		} finally {
			db.endTransaction()
		}
	}

	private fun save(db: SQLiteDatabase, table: String, j: JSONObject) {
		db.insertWithOnConflict(table, null, ContentValues().apply {
			put("id", j.getLong("id"))
			put("session", j.getString("session"))
			put("created", j.getLong("created"))
			put("json", j.toString())
		}, SQLiteDatabase.CONFLICT_REPLACE)
	}

	// A page of messages before (before, beforeId), read strictly by
	// (created, id), together with the replies in its time window.
	fun page(session: String, limit: Int, before: Long = Long.MAX_VALUE, beforeId: Long = Long.MAX_VALUE): History {
		val db = readableDatabase
		var where = "(created < ? OR (created = ? AND id < ?))"
		val args = mutableListOf(before.toString(), before.toString(), beforeId.toString())
		if (session.isNotEmpty()) { where += " AND session = ?"; args += session }
		val msgs = rows(db, "m", where, args, "created DESC, id DESC", limit).reversed()
		val oldest = msgs.firstOrNull()
		val floor = if (oldest == null) 0L else oldest.getLong("created")
		// Without a full page there are no older messages, so replies reach
		// back to the start.
		var rwhere = "created >= ? AND created < ?"
		val rargs = mutableListOf(if (msgs.size < limit) "0" else floor.toString(), before.toString())
		if (session.isNotEmpty()) { rwhere += " AND session = ?"; rargs += session }
		val reps = rows(db, "r", rwhere, rargs, "created ASC, id ASC", 0)
		return History(
			msgs.mapNotNull { try { Relay.message(it) } catch (_: Exception) { null } },
			reps.mapNotNull { try { Relay.reply(it) } catch (_: Exception) { null } },
			more = msgs.size >= limit)
	}

	// Everything after the given message and reply ids, at most 3000 rows
	// each; replies only when afterReply is given.
	fun after(session: String, afterMsg: Long, afterReply: Long = Long.MAX_VALUE): History {
		val db = readableDatabase
		val scopeSql = if (session.isNotEmpty()) " AND session = ?" else ""
		fun args(a: Long) = if (session.isNotEmpty()) listOf(a.toString(), session) else listOf(a.toString())
		val msgs = rows(db, "m", "id > ?$scopeSql", args(afterMsg), "id ASC", 3000)
		val reps = if (afterReply == Long.MAX_VALUE) emptyList()
			else rows(db, "r", "id > ?$scopeSql", args(afterReply), "id ASC", 3000)
		return History(msgs.mapNotNull { try { Relay.message(it) } catch (_: Exception) { null } },
			reps.mapNotNull { try { Relay.reply(it) } catch (_: Exception) { null } })
	}

	// The whole replica as raw rows, newest first.
	fun everything(session: String): List<Pair<String, JSONObject>> {
		val db = readableDatabase
		val where = if (session.isNotEmpty()) "session = ?" else "1"
		val args = if (session.isNotEmpty()) listOf(session) else emptyList()
		val msgs = rows(db, "m", where, args, "created DESC", 0).map { "m" to it }
		val reps = rows(db, "r", where, args, "created DESC", 0).map { "r" to it }
		return (msgs + reps).sortedByDescending { it.second.optLong("created") }
	}

	// Oldest reply id from the last two days still marked undelivered, 0 if
	// none. The delivered=0 test is textual and matches the compact JSON form.
	fun oldestWaitingReply(): Long =
		readableDatabase.rawQuery("SELECT MIN(id) FROM r WHERE created > ? AND (" +
			"json LIKE '%\"delivered\":0,%' OR json LIKE '%\"delivered\":0}%')",
			arrayOf((System.currentTimeMillis() / 1000 - 172800).toString())).use {
			if (it.moveToFirst()) it.getLong(0) else 0L
		}

	// All stored ids, both tables, ascending.
	fun ids(): JSONObject {
		val db = readableDatabase
		return JSONObject().put("m", idList(db, "m")).put("r", idList(db, "r"))
	}

	private fun idList(db: SQLiteDatabase, table: String): JSONArray {
		val arr = JSONArray()
		db.rawQuery("SELECT id FROM $table ORDER BY id", null).use {
			while (it.moveToNext()) arr.put(it.getLong(0))
		}
		return arr
	}

	// Raw rows for the given ids, at most 2000 per table.
	fun byIds(m: List<Long>, r: List<Long>): JSONObject {
		val db = readableDatabase
		return JSONObject().put("m", byIdsList(db, "m", m)).put("r", byIdsList(db, "r", r))
	}

	private fun byIdsList(db: SQLiteDatabase, table: String, ids: List<Long>): JSONArray {
		val arr = JSONArray()
		for (id in ids.take(2000)) db.query(table, arrayOf("json"), "id = ?", arrayOf(id.toString()), null, null, null).use {
			if (it.moveToFirst()) try { arr.put(JSONObject(it.getString(0))) } catch (_: Exception) {}
		}
		return arr
	}

	// The oldest message we hold for a session as (created, id). Null when
	// nothing's cached.
	fun oldest(session: String): Pair<Long, Long>? {
		return readableDatabase.query("m", arrayOf("created", "id"), if (session.isNotEmpty()) "session = ?" else null, if (session.isNotEmpty()) arrayOf(session) else null, null, null, "created ASC, id ASC", "1").use {
			if (it.moveToFirst()) Pair(it.getLong(0), it.getLong(1)) else null
		}
	}

	private fun rows(db: SQLiteDatabase, table: String, where: String, args: List<String>, order: String, limit: Int): List<JSONObject> {
		val out = ArrayList<JSONObject>()
		db.query(table, arrayOf("json"), where, args.toTypedArray(), null, null, order, if (limit > 0) limit.toString() else null).use {
			while (it.moveToNext()) try { out.add(JSONObject(it.getString(0))) } catch (_: Exception) {}
		}
		return out
	}

	// Folds the locally cached sessions into the server's list. Per session the
	// row with the higher last_id wins; an older server row still lends its
	// live state. When the server has counted, both unread counts add up, and
	// the live map fills in state the row is missing.
	fun mergeSessions(server: JSONObject, seen: Map<String, Long>?): JSONObject {
		val local = localSessions(seen)
		val arr = server.optJSONArray("sessions") ?: JSONArray()
		val serverById = HashMap<String, JSONObject>()
		for (i in 0 until arr.length()) {
			val o = arr.optJSONObject(i) ?: continue
			serverById[o.optString("session")] = o
		}
		val live = server.optJSONObject("live")
		val counted = server.optInt("have_counted") == 1
		val merged = ArrayList<JSONObject>()
		for (cached in local) {
			var o = cached
			val serverRow = serverById.remove(o.getString("session"))
			val liveRow = live?.optJSONObject(o.getString("session"))
			val unread = if (counted && serverRow != null && o.has("unread")) o.optInt("unread") + serverRow.optInt("unread") else null
			if (serverRow != null) {
				if (serverRow.optLong("last_id") >= o.optLong("last_id")) o = serverRow
				else for (k in listOf("busy", "compacting", "mode_status", "model", "effort")) if (serverRow.has(k)) o.put(k, serverRow.get(k))
			}
			if (unread != null) o.put("unread", unread)
			liveRow?.let { l ->
				for (k in listOf("busy", "compacting")) if (o.optInt(k) == 0 && l.optInt(k) != 0) o.put(k, l.optInt(k))
				for (k in listOf("mode_status", "model", "effort")) if (o.optString(k).isEmpty() && l.optString(k).isNotEmpty()) o.put(k, l.optString(k))
			}
			merged.add(o)
		}
		merged.addAll(serverById.values)
		if (merged.size > 1) merged.sortByDescending { it.optLong("last") }
		return JSONObject(server.toString()).put("sessions", JSONArray(merged))
	}

	// Clears ask_id where the session's newest cached reply is not older than
	// the asked message, or where Answered already marks the question done.
	fun clearAnswered(list: JSONObject): JSONObject {
		val arr = list.optJSONArray("sessions") ?: return list
		var db: SQLiteDatabase? = null
		try { db = readableDatabase } catch (_: Exception) {}
		val newestReply = HashMap<String, Long>()
		db?.rawQuery("SELECT session, MAX(created) FROM r GROUP BY session", null)?.use {
			while (it.moveToNext()) newestReply[it.getString(0)] = it.getLong(1)
		}
		for (i in 0 until arr.length()) {
			val o = arr.optJSONObject(i) ?: continue
			val s = o.optString("session")
			val qid = o.optLong("ask_id")
			if (qid <= 0) continue
			Answered.seen(s, qid)
			val newer = newestReply[s]
			val answeredInLifetime = newer != null && db != null && db.rawQuery(
				"SELECT created FROM m WHERE id = ?", arrayOf(qid.toString())).use {
					it.moveToFirst() && newer >= it.getLong(0) }
			if (answeredInLifetime || Answered.done(s, qid)) o.put("ask_id", 0)
		}
		return list
	}

	// Last cached message id per session.
	fun lastIds(): Map<String, Long> = localSessions(null).associate { it.getString("session") to it.optLong("last_id") }

	// Per-session summaries of the message table, memoized until the table's
	// row count or newest id changes.
	private fun localSessions(seen: Map<String, Long>?): List<JSONObject> {
		val db = readableDatabase
		val sign = "${databaseName},${db.rawQuery("SELECT COUNT(*), COALESCE(MAX(id), 0) FROM m", null).use { it.moveToFirst(); "${it.getLong(0)},${it.getLong(1)}" }}"
		class S(val id: String) { var last = 0L; var title = ""; var count = 0; var lastId = 0L; var askId = 0L; var shownId = 0L; val shown = ArrayList<Long>() }
		val base = memo?.takeIf { it.first == sign }?.second ?: run {
			val byId = LinkedHashMap<String, S>()
			db.rawQuery("SELECT id, session, created, json FROM m ORDER BY id", null).use {
				while (it.moveToNext()) {
					val j = try { JSONObject(it.getString(3)) } catch (_: Exception) { continue }
					val id = it.getLong(0); val s = it.getString(1)
					val row = byId.getOrPut(s) { S(s) }
					row.count++; row.lastId = id; row.last = maxOf(row.last, it.getLong(2)); row.title = j.optString("title", row.title)
					val kind = j.optString("kind")
					if (kind == "ask") row.askId = id
					// Asides and betweens only count as shown in collab sessions.
					if (kind !in setOf("activity", "look", "compact") && !(kind in setOf("aside", "between") && !s.startsWith("collab-"))) {
						row.shownId = id
						if (j.optInt("imported") == 0) row.shown += id
					}
				}
			}
			byId.values.map { JSONObject().put("session", it.id).put("title", it.title).put("last", it.last).put("count", it.count).put("last_id", it.lastId).put("ask_id", it.askId).put("shown_id", it.shownId).put("_shown", JSONArray(it.shown)) }
				.also { memo = sign to it }
		}
		return base.map { cached ->
			val o = JSONObject(cached.toString())
			val arr = o.remove("_shown") as JSONArray
			if (seen != null) {
				// Unread = shown messages newer than the last seen id.
				val id = seen[o.getString("session")]
				if (id != null) o.put("unread", (0 until arr.length()).count { arr.getLong(it) > id })
			}
			o
		}
	}

	fun saveSessions(json: String) {
		try {
			sessionsFile.writeText(json)
		} catch (_: Exception) {}
	}

	fun savedSessions(): List<SessionInfo> {
		return try {
			parseSessions(JSONObject(sessionsFile.readText()))
		} catch (_: Exception) {
			emptyList()
		}
	}

	// The saved session list merged with the local cache, without the
	// server's counted flag and live map.
	fun offlineSessions(seen: Map<String, Long>?): List<SessionInfo> {
		val o = try {
			JSONObject(sessionsFile.readText())
		} catch (_: Exception) {
			JSONObject().put("sessions", JSONArray())
		}
		o.remove("have_counted")
		o.remove("live")
		return try {
			parseSessions(mergeSessions(o, seen))
		} catch (_: Exception) {
			savedSessions()
		}
	}

	fun deleteSession(session: String, before: Long = 0) {
		val db = writableDatabase
		for (table in listOf("m", "r")) {
			if (before > 0) {
				db.delete(table, "session = ? AND created < ?", arrayOf(session, before.toString()))
				continue
			}
			db.delete(table, "session = ?", arrayOf(session))
		}
	}

	companion object {
		private val open = HashMap<String, Cache>()
		private var memo: Pair<String, List<JSONObject>>? = null
		@Synchronized
		fun shared(ctx: Context, url: String): Cache {
			// A URL with a copyFor- entry shares the cache of the URL it names.
			val key = ctx.applicationContext.getSharedPreferences("reader", Context.MODE_PRIVATE)
				.getString("copyFor-$url", null) ?: url
			return open.getOrPut(key) { Cache(ctx.applicationContext, key) }
		}
	}
}
