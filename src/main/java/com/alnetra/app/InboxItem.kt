package com.alnetra.app

/** One inbox row, as ApiClient.parseInbox builds it from GET /inbox. */
data class InboxItem(
    val id: String,
    val from: String,
    val subject: String,
    val date: String,
    val hasAttachments: Boolean,
)
