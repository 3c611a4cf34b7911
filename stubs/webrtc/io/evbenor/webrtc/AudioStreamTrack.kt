// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

class AudioStreamTrack(id: String) : MediaStreamTrack(id, MediaStreamTrackKind.Audio)
