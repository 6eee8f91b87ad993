/*
 * Declares stream chat operations: leaving a queue, loading encounters and streams, paging,
 * posting, sending and removing messages, and uploading images. Most return Unit, and three
 * lookups return nullable Observables.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.VideoSession

import io.reactivex.Observable

interface StreamChatApi {

    fun exitQueue(encounterId: String)

    /**
     * Null when no service is set, as for getMessage and getVideoSession.
     */
    fun getStream(streamId: String): Observable<Stream>?

    fun getVideoSession(streamId: String): Observable<VideoSession>?

    fun fetchEncounter(encounterId: String)

    /**
     * filePath is nullable, so implementations must accept a null path.
     */
    fun uploadImage(filePath: String?)

    fun postMessage(tempMessage: Message)

    fun getMessage(messageId: String): Observable<Message>?

    fun loadMoreMessages()

    fun fetchStream(streamId: String)

    fun loadMessages()

    fun sendMessage(body: String)

    fun removeMessage(message: Message)

    companion object
}
