// Stand-in for the hive SFU client library: a transport emits its signalling as events that the
// SDK answers through its media socket, and builds producers and consumers from the answers.
package io.evbenor.media.hive

import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class HiveTransport(
    val direction: String,
    private val options: HiveTransportOptions,
    val limitedScope: CoroutineScope,
    private val logger: IHiveLogger
) {
    /**
     * The id the server gave the transport when it answered "connect".
     */
    var id: String? = null
        private set
    val serverId: String? get() = id
    var connected = false
        private set
    var closed = false
        private set
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    private val events = Channel<HiveEmitData>(Channel.UNLIMITED)
    val observer: Flow<HiveEmitData> = events.receiveAsFlow()
    private val producers = mutableListOf<HiveProducer>()
    private val consumers = mutableListOf<HiveConsumer>()

    fun init() {
        val sdp = StringBuilder("v=0\r\n")
        options.iceServers.flatMap { it.urls }.forEach { sdp.append("a=ice-server:$it\r\n") }
        sdp.append(if (direction == "send") "a=sendonly\r\n" else "a=recvonly\r\n")
        localDescription = SessionDescription(SessionDescriptionType.Offer, sdp.toString())
    }

    private suspend fun request(eventName: String, data: Any?): Any? {
        val event = HiveEmitData(eventName, data)
        events.send(event)
        return event.answer.await()
    }

    suspend fun connect() {
        id = request("connect", localDescription) as String
        connected = true
        logger.log("HiveTransport: $direction transport $id connected")
    }

    suspend fun produce(options: HiveProducerOptions): HiveProducer {
        val producer = HiveProducer(request("produce", options) as String, options)
        producers.add(producer)
        return producer
    }

    suspend fun consumePeer(peerId: String, appData: Map<String, Any>): List<Deferred<HiveConsumer>> {
        @Suppress("UNCHECKED_CAST")
        val options = request("consumePeer", peerId) as List<HiveConsumerOptions>
        return options.map { consume(it.copy(appData = (it.appData ?: emptyMap()) + appData)) }
    }

    fun consume(options: HiveConsumerOptions): Deferred<HiveConsumer> {
        val task = CompletableDeferred<HiveConsumer>()
        if (closed) {
            task.completeExceptionally(HiveConsumerCreationTaskException(options))
        } else {
            task.complete(HiveConsumer(options).also { consumers.add(it) })
        }
        return task
    }

    fun retryFailedConsumerCreationTasks(exceptions: List<HiveConsumerCreationTaskException>) =
        exceptions.map { consume(it.options) }

    /**
     * Keeps the server's offer and answers it with the opposite direction.
     */
    fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        remoteDescription = offer
        return SessionDescription(SessionDescriptionType.Answer, offer.sdp.replace("a=sendonly", "a=recvonly"))
    }

    fun close() {
        if (closed) return
        closed = true
        connected = false
        producers.forEach { it.close(null) }
        consumers.forEach { it.close("transport closed") }
        events.close()
    }
}
