// Stand-in for the call-stats client.
package io.evbenor.callstats.events

data class PeerMetaData(
    val customIdentifier: Map<String, Any>,
    val deviceInfo: DeviceInfo,
    val displayName: String,
    val endDeviceId: String?,
    val peerId: String,
    val userId: String,
    val clientSpecificId: String?,
    val customerId: String,
    val conferenceId: String,
    val notificationTokens: Map<String, String>,
    val sdkName: String?,
    val viewType: String,
    val sdkType: String,
    val sdkVersion: String
)
