// Stand-in for the hive SFU client library: what the server says of a consumer.
package io.evbenor.media.hive

data class HiveConsumerOptions(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: String,
    val paused: Boolean?,
    val appData: Map<String, Any>?
)
