// Stand-in for the hive SFU client library: a producer sends one track; it emits "trackended"
// when that track ends.
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrack
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class HiveProducer(val id: String, private val options: HiveProducerOptions) {
    var track: MediaStreamTrack = options.track
        private set
    val appData = options.appData
    var paused = false
        private set
    var closed = false
        private set
    private val events = Channel<HiveEmitData>(Channel.UNLIMITED)
    val observer: Flow<HiveEmitData> = events.receiveAsFlow()

    init {
        listen(track)
    }

    private fun listen(listened: MediaStreamTrack) {
        listened.addEndedListener {
            if (listened === track && !closed) events.trySend(HiveEmitData("trackended", listened.id))
        }
    }

    fun pause() {
        paused = true
        track.enabled = false
    }

    fun resume() {
        paused = false
        track.enabled = true
    }

    fun replaceTrack(newTrack: MediaStreamTrack) {
        track = newTrack
        listen(newTrack)
    }

    fun close(reason: String?) {
        if (closed) return
        closed = true
        if (options.stopTracks) track.stop()
        events.trySend(HiveEmitData("close", reason))
        events.close()
    }
}
