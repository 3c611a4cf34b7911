// Stand-in for the hive SFU client library.
package io.evbenor.media.hive.handlers

data class HiveCodecOptions(val codecName: String, val parameters: Map<String, String>?)
