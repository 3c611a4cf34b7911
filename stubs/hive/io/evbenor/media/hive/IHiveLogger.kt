// Stand-in for the hive SFU client library: where it writes its log lines.
package io.evbenor.media.hive

interface IHiveLogger {
    fun log(message: String)
}
