/*
 * Four producer kinds: microphone, camera, and screen-share video and audio.
 */
package io.evbenor.core.media

enum class ProducerType { MIC, CAM, SCREENSHARE_VIDEO, SCREENSHARE_AUDIO }
