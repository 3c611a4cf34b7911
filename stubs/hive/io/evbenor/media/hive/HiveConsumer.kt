// Stand-in for the hive SFU client library: a consumer receives one remote track; it emits
// "close" when closed.
package io.evbenor.media.hive

import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class HiveConsumer(options: HiveConsumerOptions) {
    val id = options.id
    val producerId = options.producerId
    val peerId = options.peerId
    val appData = options.appData
    val track: MediaStreamTrack =
        if (options.kind == "video") VideoStreamTrack(id, false) else AudioStreamTrack(id)
    val kind get() = track.kind
    var paused = options.paused ?: false
        private set
    var closed = false
        private set
    private val events = Channel<HiveEmitData>(Channel.UNLIMITED)
    val observer: Flow<HiveEmitData> = events.receiveAsFlow()

    init {
        track.enabled = !paused
    }

    fun pause() {
        paused = true
        track.enabled = false
    }

    fun resume() {
        paused = false
        track.enabled = true
    }

    fun close(reason: String?) {
        if (closed) return
        closed = true
        track.stop()
        events.trySend(HiveEmitData("close", reason))
        events.close()
    }
}
