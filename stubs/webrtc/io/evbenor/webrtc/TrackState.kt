// Stand-in for the WebRTC media engine: a track's state as the engine reports it.
package io.evbenor.webrtc

val MediaStreamTrack.muted: Boolean get() = !enabled

val MediaStreamTrack.readyState: String get() = if (ended) "ended" else "live"
