// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)
