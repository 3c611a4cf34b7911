// Stand-in for the hive SFU client library.
package io.evbenor.media.hive

import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack

data class HiveProducerOptions(
    val track: MediaStreamTrack,
    val stream: MediaStream,
    val encodings: List<CommonRtpEncodingParameters>?,
    val codecOptions: HiveCodecOptions,
    val stopTracks: Boolean,
    val disableTrackOnPause: Boolean?,
    val zeroRtpOnPause: Boolean?,
    val appData: Map<String, Any>?
)
