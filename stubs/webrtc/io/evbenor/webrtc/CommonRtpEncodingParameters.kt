// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

class CommonRtpEncodingParameters {
    var active = true
    var scaleResolutionDownBy: Double? = null
    var bitratePriority = 1.0
}
