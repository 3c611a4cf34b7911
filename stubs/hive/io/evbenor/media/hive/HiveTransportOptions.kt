// Stand-in for the hive SFU client library.
package io.evbenor.media.hive

import io.evbenor.webrtc.IceServer

data class HiveTransportOptions(val iceServers: List<IceServer>)
