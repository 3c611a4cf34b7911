// Stand-in for the hive SFU client library: an event of a transport, producer or consumer. A
// transport's signalling events ("connect", "produce", "consumePeer") wait for their answer.
package io.evbenor.media.hive

import kotlinx.coroutines.CompletableDeferred

class HiveEmitData(val eventName: String, val data: Any? = null) {
    val answer = CompletableDeferred<Any?>()
}
