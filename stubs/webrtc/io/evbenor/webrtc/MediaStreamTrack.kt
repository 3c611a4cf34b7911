// Stand-in for the WebRTC media engine: tracks keep their id, kind, enabled and ended state; no frames.
package io.evbenor.webrtc

open class MediaStreamTrack(val id: String, val kind: MediaStreamTrackKind) {
    var enabled = true
    internal var ended = false
    private val endedListeners = mutableListOf<() -> Unit>()

    fun addEndedListener(listener: () -> Unit) {
        endedListeners.add(listener)
    }

    /**
     * Ends the track for good and tells its listeners once.
     */
    fun stop() {
        if (ended) return
        ended = true
        enabled = false
        endedListeners.toList().forEach { it() }
    }
}
