/*
 * Joins a room and checks the handshake messages the client sends, their payloads, and the state
 * the app sees afterwards. The server is seeded with one chat message and one poll, and the join
 * must load both. Other tests switch server flags or preset permissions to cover a wait-listed
 * join, a broken join answer, a preset that skips the handshake, and a webinar stage request.
 */
package io.evbenor.core

import android.content.Context
import android.media.AudioManager
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel.ChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel.Poll
import io.evbenor.server.MeetingServer
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinRoomTest {
    private val server = MeetingServer(listOf(ChatMessage("m1", "Bob", "hello")), listOf(Poll("p1", "Lunch?", listOf("yes", "no"))))

    @After
    fun stop() = server.close()

    /**
     * Lists one peer's room message types in the order they were sent.
     */
    private fun typesOf(client: TestClient) = server.roomMessages.filter { it.peerId == client.peerId }.map { it.type }

    @Test
    fun joinRunsTheHandshakeAndTellsTheApp() {
        // Bob joins first, so Alice's room state contains exactly one joined peer.
        val bob = TestClient(server, participant("user-2", "Bob")).join()
        val alice = TestClient(server).join()

        // Only the first five messages are checked, because more messages may follow the
        // handshake.
        assertEquals(
            listOf("GET_ROUTER_RTP_CAPABILITIES", "JOIN_ROOM", "CREATE_WEB_RTC_TRANSPORT", "CREATE_WEB_RTC_TRANSPORT", "GET_ROOM_STATE"),
            typesOf(alice).take(5)
        )
        val sent = server.roomMessages.filter { it.peerId == alice.peerId }
        // Given the order above, index 1 is the JOIN_ROOM payload. Index 2 is the consuming
        // transport and index 3 the producing one.
        val join = sent[1].payload!!.jsonObject
        assertEquals("Alice", join["displayName"]!!.jsonPrimitive.content)
        assertFalse(join["audioMuted"]!!.jsonPrimitive.boolean)
        assertEquals("Android", join["device"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals("""{"codecs":["audio/opus","video/VP8"]}""", join["rtpCapabilities"].toString())
        assertTrue(sent[2].payload!!.jsonObject["consuming"]!!.jsonPrimitive.boolean)
        assertTrue(sent[3].payload!!.jsonObject["producing"]!!.jsonPrimitive.boolean)

        val container = alice.container
        assertEquals(listOf(bob.peerId), container.participantController.getMeetingRoomParticipants().joined.map { it.id })
        assertEquals(0, container.participantController.page)
        // Both clients read the same meeting start time from the server.
        assertEquals(bob.container.metaController.getMeetingStatedTimestamp(), container.metaController.getMeetingStatedTimestamp())
        assertEquals("Lunch?", container.pollsController.polls.single().question)
        assertEquals("hello", container.chatController.messages.single().message)
        assertTrue((alice.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        assertTrue(alice.has<DyteEventType.OnMeetingRoomJoined>() && alice.has<DyteEventType.OnMetaUpdate>())
        assertFalse(alice.has<DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission>())
        // The receive transport's local SDP must carry the TURN server that the room announced.
        assertTrue(container.sfuUtils._recvTransport!!.localDescription!!.sdp.contains("turn:localhost:3478"))

        // A completed join records exactly one join-begin stats event, filled from the token and
        // the meeting.
        val stats = container.callStats.joinBeginEvents.single()
        assertEquals(listOf(alice.peerId, "user-1", "Alice", "meeting-1", "groupCall", "1.18.0"),
            listOf(stats.peerId, stats.userId, stats.displayName, stats.customerId, stats.viewType, stats.sdkVersion))
        assertEquals(container.metaController.getRoomUuid(), stats.conferenceId)
    }

    @Test
    fun aWaitListedJoinStopsBeforeTheTransports() {
        // With the wait list on, nothing is sent after JOIN_ROOM. No transports are made and no
        // join stats are recorded.
        server.waitlist = true
        val alice = TestClient(server).join()

        assertEquals(listOf("GET_ROUTER_RTP_CAPABILITIES", "JOIN_ROOM"), typesOf(alice))
        assertEquals(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.WAITING), alice.events.last())
        assertEquals(WaitListStatus.WAITING, alice.client.localUser.waitListStatus)
        assertTrue(alice.container.callStats.joinBeginEvents.isEmpty())
    }

    @Test
    fun aBrokenAnswerFailsTheJoin() {
        // Without a start time in the join answer, the join fails and the room never counts as
        // joined.
        server.sendStartedAt = false
        val alice = TestClient(server).join()

        assertTrue(alice.events.last() is DyteEventType.OnMeetingRoomJoinFailed)
        assertFalse(alice.has<DyteEventType.OnMeetingRoomJoined>())
        assertFalse(alice.client.localUser.getRoomJoined())
    }

    @Test
    fun aPresetWithNoSetupSkipsTheHandshake() {
        // With video publishing and name editing both off, only GET_CHAT_MESSAGES is sent, yet the
        // app is still told the room was joined.
        val alice = TestClient(server, participant(canPublishVideo = false, canEditName = false)).join()

        assertEquals(listOf("GET_CHAT_MESSAGES"), typesOf(alice))
        assertTrue(alice.has<DyteEventType.OnMeetingRoomJoined>() && alice.has<DyteEventType.OnMetaUpdate>())
    }

    @Test
    fun aWebinarSelfThatShouldJoinTheStageAsksForIt() {
        // A webinar preset that allows joining the stage sends JOIN_STAGE, and the stage status
        // becomes ON_STAGE.
        val alice = TestClient(server, participant(viewType = "WEBINAR", canJoinStage = true)).join()

        assertTrue("JOIN_STAGE" in typesOf(alice))
        assertEquals("ON_STAGE", alice.container.webinarController.stageStatus)
    }
}
