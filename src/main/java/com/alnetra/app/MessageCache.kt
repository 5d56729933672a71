/*
 * Stores messages in a local SQLite table keyed by address and id. ensure adds a listed message's
 * header fields once, and saveBody later fills in its body. hasBody and getBody read the body
 * back, and list returns an address's headers for display. remove and clearMailbox delete rows.
 * Every call goes through db, which keeps one helper per application context.
 */
package com.alnetra.app

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Messages kept on the device per address, so that an expired address still shows them. */
object MessageCache {

    /**
     * The composite key lets the same id exist under several addresses.
     */
    private class Db(context: Context) : SQLiteOpenHelper(context, "messages.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE messages (email TEXT NOT NULL, id TEXT NOT NULL, sender TEXT, subject TEXT, " +
                    "date TEXT, attachments INTEGER, body TEXT, PRIMARY KEY (email, id))"
            )
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var helper: Db? = null
    private var owner: Context? = null

    /**
     * Synchronized, so two threads never create two helpers. Because it compares by identity, a
     * different application context replaces the helper.
     */
    private fun db(context: Context): SQLiteDatabase = synchronized(this) {
        val app = context.applicationContext
        if (owner !== app) {
            helper = Db(app)
            owner = app
        }
        helper!!
    }.writableDatabase

    /** Keeps the row of a listed message (its body comes later). */
    fun ensure(context: Context, email: String, item: InboxItem) {
        val row = ContentValues().apply {
            put("email", email)
            put("id", item.id)
            put("sender", item.from)
            put("subject", item.subject)
            put("date", item.date)
            put("attachments", if (item.hasAttachments) 1 else 0)
        }
        // CONFLICT_IGNORE leaves an existing row untouched, so a body already saved survives when
        // the inbox lists the message again.
        db(context).insertWithOnConflict("messages", null, row, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Whether a body is kept, counted without reading it (the inbox asks this for every row on each poll). */
    fun hasBody(context: Context, email: String, id: String): Boolean =
        DatabaseUtils.queryNumEntries(db(context), "messages", "email = ? AND id = ? AND body IS NOT NULL", arrayOf(email, id)) > 0

    /** The raw body of GET /message/{id}, or null when none is kept. */
    fun getBody(context: Context, email: String, id: String): String? =
        db(context).rawQuery(
            "SELECT body FROM messages WHERE email = ? AND id = ? AND body IS NOT NULL", arrayOf(email, id)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun saveBody(context: Context, email: String, id: String, body: String) {
        val row = ContentValues().apply { put("body", body) }
        // update changes only an existing row. Without an earlier ensure for this address and id,
        // the body is not kept.
        db(context).update("messages", row, "email = ? AND id = ?", arrayOf(email, id))
    }

    /** The kept rows of an address, newest first. */
    fun list(context: Context, email: String): List<InboxItem> =
        db(context).rawQuery(
            "SELECT id, sender, subject, date, attachments FROM messages WHERE email = ? ORDER BY date DESC, rowid",
            arrayOf(email)
        ).use { c ->
            val items = ArrayList<InboxItem>()
            // Rows come sorted by the date text in descending order, with equal dates kept in
            // insertion order. attachments reads true only for the 1 that ensure writes.
            while (c.moveToNext()) {
                items.add(InboxItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1))
            }
            items
        }

    fun remove(context: Context, email: String, id: String) {
        db(context).delete("messages", "email = ? AND id = ?", arrayOf(email, id))
    }

    fun clearMailbox(context: Context, email: String) {
        // Deletes every row of the address, bodies included.
        db(context).delete("messages", "email = ?", arrayOf(email))
    }
}
