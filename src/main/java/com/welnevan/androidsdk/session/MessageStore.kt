/*
 * Keeps the open stream's messages as a read-only List, sorted by createdAt, with at most one
 * entry per id, and reports every change to the session as a DiffResult. Each mutator runs its
 * edit inside change(). That method snapshots the list, applies the edit, re-sorts, diffs the old
 * list against the new one and posts the result. put() is the shared upsert: it replaces an entry
 * with the same id in place or appends a new one.
 */
package com.welnevan.androidsdk.session

import androidx.recyclerview.widget.DiffUtil
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.session.events.SessionAction

/**
 * Messages of the open stream, oldest first, one per id. Every change posts a DiffResult for the
 * list views; cursor is the max_id of the next older page (null: no older page).
 */
class MessageStore(private val session: CirrusSession) : AbstractList<Message>() {
    private val messages = ArrayList<Message>()
    var cursor: String? = null

    override val size: Int
        get() = messages.size

    override fun get(index: Int): Message = messages[index]

    fun findById(id: String): Message? = messages.firstOrNull { it.id == id }

    fun addMessages(list: List<Message>) = change { list.forEach { put(it) } }

    fun addMessage(message: Message) = change { put(message) }

    fun update(message: Message) = change { put(message) }

    fun replaceMessage(id: String, message: Message) = change {
        messages.removeAll { it.id == id }
        put(message)
    }

    fun removeMessage(id: String) = change { messages.removeAll { it.id == id } }

    fun clear() {
        cursor = null
        change { messages.clear() }
    }

    private fun put(message: Message) {
        val index = messages.indexOfFirst { it.id == message.id }
        if (index >= 0) messages[index] = message else messages.add(message)
    }

    @Synchronized
    private fun change(block: () -> Unit) {
        // The copy taken before the edit is the diff's old side. Items match by id, and their
        // contents count as the same only when they are the very same object, so an updated
        // message with equal fields is still reported as changed.
        val old = ArrayList(messages)
        block()
        messages.sortBy { it.createdAt }
        val now = ArrayList(messages)
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = now.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == now[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] === now[n]
        })
        session.postMessageUpdate(SessionAction.DiffResult(diff))
    }
}
