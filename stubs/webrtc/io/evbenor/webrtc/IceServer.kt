// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

data class IceServer(val urls: List<String>, val username: String, val credential: String)
