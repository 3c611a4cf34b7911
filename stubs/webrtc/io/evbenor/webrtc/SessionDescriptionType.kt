// Stand-in for the WebRTC media engine.
package io.evbenor.webrtc

enum class SessionDescriptionType { Offer, Answer, Pranswer, Rollback }
