// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

class MediaStream(val id: String, val tracks: List<MediaStreamTrack>)
