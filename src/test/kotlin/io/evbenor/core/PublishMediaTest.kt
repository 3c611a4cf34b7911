/*
 * Publishes self media through the SFU utilities of a joined client and checks what the server
 * records. Covers mute and unmute toggles, leaving the room, swapping the camera track, joining
 * without permissions, screen sharing with and without audio, and a producer removed when its
 * track ends. The server keeps closed producers, so the checks on lists include closed ones unless
 * they filter them out.
 */
package io.evbenor.core

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.media.ProducerType
import io.evbenor.server.MeetingServer
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import media.edge.PeerLeaveRequest
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublishMediaTest {
    private val server = MeetingServer()

    @After
    fun stop() = server.close()

    /**
     * One peer's producers, closed ones included.
     */
    private fun producers(client: TestClient) = server.producers.filter { it.peerId == client.peerId }

    @Test
    fun selfMediaIsPublishedMutedAndLeft() {
        val alice = TestClient(server).join()
        val self = alice.client.localUser
        // A join opens two transports, one consuming and one not. Sorting and then reversing turns
        // the flags into [true, false].
        assertEquals(listOf(true, false), server.transports.filter { it.peerId == alice.peerId }.map { it.consuming }.sorted().reversed())
        assertEquals(listOf("audio", "video"), producers(alice).map { it.kind }.sorted())
        alice.events.clear()

        // Each toggle is awaited before the next one is sent, so the server receives them in a
        // fixed order. Disabling sends pause=true, which gives mic true, mic false, cam true, cam
        // false.
        self.disableAudio()
        waitUntil { !self.audioEnabled }
        self.enableAudio()
        waitUntil { self.audioEnabled }
        self.disableVideo()
        waitUntil { !self.videoEnabled }
        self.enableVideo()
        fun toggles() = server.mediaMessages.map { it.message }.filterIsInstance<ProducerToggleRequest>()
        // The last enableVideo is not awaited through its flag. The test waits for the fourth
        // toggle request instead.
        waitUntil { toggles().size == 4 }
        val mic = producers(alice).single { it.kind == "audio" }.id
        val cam = producers(alice).single { it.kind == "video" }.id
        assertEquals(listOf(mic to true, mic to false, cam to true, cam to false), toggles().map { it.producerId to it.pause })
        // The events were cleared after the join, so each kind counts one disable and one enable,
        // which is 2.
        assertEquals(2, alice.events.count { it == DyteEventType.OnSelfAudioUpdate })
        assertEquals(2, alice.events.count { it == DyteEventType.OnSelfVideoUpdate })

        // Leaving sends PeerLeaveRequest as the last media message, removes the peer from the
        // server, and clears the send transport.
        pump { alice.client.leaveRoom() }
        assertTrue(server.mediaMessages.last().message is PeerLeaveRequest)
        assertTrue(server.peers.isEmpty())
        assertNull(alice.container.sfuUtils._sendTransport)
    }

    @Test
    fun aNewCameraTrackGetsANewProducer() {
        val alice = TestClient(server).join()
        val track = VideoStreamTrack("camera-2", false)

        // A new camera track closes the old video producer and opens a new one. Both stay on the
        // server, so there are 2 video producers and the first is closed.
        pump { alice.container.sfuUtils.resetVideoProducers(track, null) }

        waitUntil { producers(alice).count { it.kind == "video" } == 2 && producers(alice).first { it.kind == "video" }.closed }
        assertFalse(producers(alice).last { it.kind == "video" }.closed)
        // The camera producer is stored under the key ProducerType.CAM.toString() and now holds
        // the new track.
        assertSame(track, alice.container.sfuUtils.getProducers()[ProducerType.CAM.toString()]!!.track)
    }

    @Test
    fun withoutCameraPermissionNoVideoIsMade() {
        // With camera and microphone denied, no video track and no producers are made, and both
        // missing permissions are reported.
        val alice = TestClient(server, permissions = false).join()

        assertNull(alice.client.localUser._videoTrack)
        assertFalse(alice.client.localUser.videoEnabled)
        assertTrue(producers(alice).isEmpty())
        assertTrue(alice.has<DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission>())
        assertTrue(alice.has<DyteEventType.OnMeetingRoomJoinedWithoutMicPermission>())
    }

    @Test
    fun screenShareIsProducedWithAndWithoutAudio() {
        val alice = TestClient(server).join()
        val hive = alice.container.sfuUtils
        // Kinds of this peer's screen-share producers that are still open.
        fun shared() = producers(alice).filter { it.screenShare && !it.closed }.map { it.kind }

        pump { hive.shareScreen(VideoStreamTrack("screen", false), null) }
        assertEquals(listOf("video"), shared())
        hive.disableScreenShare()
        waitUntil { shared().isEmpty() }

        pump { hive.shareScreen(VideoStreamTrack("screen", false), AudioStreamTrack("screen-audio")) }
        assertEquals(listOf("audio", "video"), shared().sorted())
        hive.disableScreenShare()
        waitUntil { shared().isEmpty() }
        // Three closes in total: one for the video-only share, plus audio and video for the second
        // share.
        assertEquals(3, server.mediaMessages.count { it.message is ProducerCloseRequest })
    }

    @Test
    fun aProducerWhoseTrackEndsIsRemoved() {
        val alice = TestClient(server).join()

        // The first element is the self audio track. Stopping it closes the audio producer, turns
        // audio off, and emits a self audio update.
        alice.container.sfuUtils.getSelfTrack().first!!.stop()

        waitUntil { producers(alice).single { it.kind == "audio" }.closed }
        assertFalse(alice.client.localUser.audioEnabled)
        assertTrue(alice.has<DyteEventType.OnSelfAudioUpdate>())
    }
}
