// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

enum class MediaStreamTrackKind { Audio, Video }
