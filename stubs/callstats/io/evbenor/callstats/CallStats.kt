// Stand-in for the call-stats client: it keeps what it is sent instead of reporting it.
package io.evbenor.callstats

import io.evbenor.callstats.events.PeerMetaData

class CallStats {
    val joinBeginEvents = mutableListOf<PeerMetaData>()

    fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData) {
        joinBeginEvents.add(peerMetaData)
    }
}
