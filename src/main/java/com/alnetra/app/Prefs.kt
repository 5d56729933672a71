/*
 * Keeps the app's settings in one private SharedPreferences file. Lists are stored as JSON array
 * strings and read ids as a string set. Writes use apply, so they reach memory at once and disk
 * later. registerTokenIfNeeded links this store to ApiClient: it remembers the last token the
 * server accepted for each address. Through pendingPush, it keeps an identical request from going
 * out while one is still waiting.
 */
package com.alnetra.app

import android.content.Context
import org.json.JSONArray

/** The app's settings and mailbox list, kept in SharedPreferences. */
object Prefs {

    private fun store(context: Context) =
        context.getSharedPreferences("alnetra_prefs", Context.MODE_PRIVATE)

    // registrations sent and not yet answered, so that one pair goes out once
    private val pendingPush = mutableSetOf<String>()

    /**
     * Null when the key was never written, which lets getSessionDomains tell "none kept" apart
     * from an empty list.
     */
    private fun readList(context: Context, key: String): List<String>? {
        val raw = store(context).getString(key, null) ?: return null
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun getMailboxes(context: Context): List<String> = readList(context, "mailboxes") ?: emptyList()

    fun setMailboxes(context: Context, mailboxes: List<String>) {
        store(context).edit().putString("mailboxes", JSONArray(mailboxes).toString()).apply()
    }

    /**
     * Defaults to 0 and is never checked against the mailbox list; the autofill service uses
     * getOrNull for that reason.
     */
    fun getActiveIndex(context: Context): Int = store(context).getInt("active_index", 0)

    fun setActiveIndex(context: Context, index: Int) {
        store(context).edit().putInt("active_index", index).apply()
    }

    /** The two domains fixed for this app session, or null when none is kept. */
    fun getSessionDomains(context: Context): List<String>? = readList(context, "session_domains")

    fun setSessionDomains(context: Context, domains: List<String>) {
        store(context).edit().putString("session_domains", JSONArray(domains).toString()).apply()
    }

    /** 0 follows the system, 1 light, 2 dark. */
    fun getThemeMode(context: Context): Int = store(context).getInt("theme_mode", 0)

    fun setThemeMode(context: Context, mode: Int) {
        store(context).edit().putInt("theme_mode", mode).apply()
    }

    private fun readIds(context: Context): Set<String> =
        store(context).getStringSet("read_ids", emptySet()) ?: emptySet()

    fun isRead(context: Context, id: String): Boolean = id in readIds(context)

    fun markRead(context: Context, id: String) {
        // + and - build new sets, so the set returned by getStringSet, which must not be modified,
        // is left as it is.
        store(context).edit().putStringSet("read_ids", readIds(context) + id).apply()
    }

    fun markUnread(context: Context, id: String) {
        store(context).edit().putStringSet("read_ids", readIds(context) - id).apply()
    }

    /** Registers the push token for an address once; the pair is kept only after the server took it. */
    fun registerTokenIfNeeded(context: Context, token: String, email: String) {
        // One stored token per address, so each address registers on its own.
        val key = "push_$email"
        val pending = "$email $token"
        val app = context.applicationContext
        // If this address already has this token accepted, there is nothing to send. A new token
        // for the same address goes out again.
        if (store(app).getString(key, null) == token) return
        // add returns false when the same address and token pair is already on its way, so this
        // call stops here.
        synchronized(pendingPush) { if (!pendingPush.add(pending)) return }
        ApiClient.registerDevice(email, token, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // Stored only on success, so a failed registration is sent again on the next call.
                store(app).edit().putString(key, token).apply()
                synchronized(pendingPush) { pendingPush.remove(pending) }
            }
            override fun onError(error: Exception) {
                synchronized(pendingPush) { pendingPush.remove(pending) }
            }
        })
    }
}
