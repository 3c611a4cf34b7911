/*
 * Joins two clients and checks what Bob receives from Alice through his consumers. The peers'
 * media and screen shares are consumed, and a screen share makes Bob answer a server offer on his
 * receive transport. Pauses, resumes and closes follow the other peer, and a consumer whose peer
 * is not in the room is closed. JUnit builds a new instance for each test, so every test starts
 * from its own pair of joined clients.
 */
package io.evbenor.core

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.server.MeetingServer
import io.evbenor.webrtc.VideoStreamTrack
import media.RenegotiateRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiveMediaTest {
    private val server = MeetingServer()
    /**
     * These initializers run in order, so Alice is already in the room when Bob joins, and Bob
     * sees her as the single joined peer.
     */
    private val alice = TestClient(server).join()
    private val bob = TestClient(server, participant("user-2", "Bob")).join()
    private val aliceInBob = bob.container.participantController.getMeetingRoomParticipants().joined.single()

    @After
    fun stop() = server.close()

    private fun screenshares() = bob.container.participantController.getMeetingRoomParticipants().screenshares

    @Test
    fun peersMediaIsConsumed() {
        assertTrue(aliceInBob.audioEnabled && aliceInBob.videoEnabled && aliceInBob._videoTrack != null)
        // Bob holds two consumers, one for Alice's audio and one for her video.
        assertEquals(2, server.consumers.count { it.ownerPeerId == bob.peerId })
        assertTrue(bob.events.any { it is DyteEventType.OnPeerUpdate && it.participant === aliceInBob })

        pump { alice.container.sfuUtils.shareScreen(VideoStreamTrack("screen", false), null) }
        waitUntil { screenshares().singleOrNull()?._screenShareTrack != null }
        assertEquals(alice.peerId, screenshares().single().id)
        // Alice's share makes the server renegotiate with Bob. Bob replies with a
        // RenegotiateRequest on his receive transport whose description has type "answer".
        waitUntil { server.mediaMessages.any { it.peerId == bob.peerId && it.message is RenegotiateRequest } }
        val answer = server.mediaMessages.last { it.message is RenegotiateRequest }.message as RenegotiateRequest
        assertEquals(bob.container.sfuUtils._recvTransport!!.id, answer.transportId)
        assertEquals("answer", answer.sessionDescription!!.type)

        pump { alice.client.leaveRoom() }
        // After Alice leaves, all of Bob's consumers are removed.
        waitUntil { bob.container.sfuUtils.getConsumers().isEmpty() }
    }

    @Test
    fun pausedResumedAndClosedConsumersFollowThePeer() {
        // Alice pausing and resuming her camera must show up on her participant as seen from Bob's
        // client.
        alice.client.localUser.disableVideo()
        waitUntil { !aliceInBob.videoEnabled }
        alice.client.localUser.enableVideo()
        waitUntil { aliceInBob.videoEnabled }
        val bobInAlice = alice.container.participantController.getMeetingRoomParticipants().joined.single()
        bob.client.localUser.disableVideo()
        waitUntil { !bobInAlice.videoEnabled }

        pump { alice.container.sfuUtils.shareScreen(VideoStreamTrack("screen", false), null) }
        waitUntil { screenshares().isNotEmpty() }
        alice.container.sfuUtils.disableScreenShare()
        waitUntil { screenshares().isEmpty() }
        assertTrue(bob.has<DyteEventType.OnPeerScreenShareEnded>())
    }

    @Test
    fun aConsumerWhosePeerHasNotJoinedIsClosed() {
        val hive = bob.container.sfuUtils

        // peer-x has not joined. After the close, the test waits until the consumer is gone from
        // the map.
        pump { hive.handleNewConsumer(HiveConsumerOptions("consumer-x", "producer-x", "peer-x", "video", false, null)) }
        pump { hive.closeConsumer("consumer-x", null) }

        waitUntil { "consumer-x" !in hive.getConsumers() }
    }
}
