// Stand-in for the hive SFU client library: the device that makes the send and receive transports.
package io.evbenor.media.hive

import kotlinx.coroutines.CoroutineScope

class HiveDeviceOptions

class HiveDevice(options: HiveDeviceOptions, private val scope: CoroutineScope, private val logger: IHiveLogger) {
    fun createSendTransport(options: HiveTransportOptions) = HiveTransport("send", options, scope, logger)

    fun createRecvTransport(options: HiveTransportOptions) = HiveTransport("recv", options, scope, logger)
}
