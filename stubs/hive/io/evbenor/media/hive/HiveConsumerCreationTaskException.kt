// Stand-in for the hive SFU client library.
package io.evbenor.media.hive

class HiveConsumerCreationTaskException(val options: HiveConsumerOptions) :
    Exception("could not create consumer ${options.id}")
