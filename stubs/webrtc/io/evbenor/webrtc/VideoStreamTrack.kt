// Stand-in for the WebRTC media engine: a camera or screen track, with the facing of its camera.
package io.evbenor.webrtc

class VideoStreamTrack(id: String, isFrontFacing: Boolean) : MediaStreamTrack(id, MediaStreamTrackKind.Video) {
    var isFrontFacing = isFrontFacing
        private set

    fun switchCamera() {
        isFrontFacing = !isFrontFacing
    }
}
