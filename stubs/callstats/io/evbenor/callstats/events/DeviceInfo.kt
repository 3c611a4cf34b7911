// Stand-in for the call-stats client.
package io.evbenor.callstats.events

data class DeviceInfo(
    val isBrowser: Boolean,
    val osName: String,
    val osVersion: String,
    val selectionStart: Int,
    val sdkType: String?
)
