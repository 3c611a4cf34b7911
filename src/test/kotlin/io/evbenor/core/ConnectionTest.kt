/*
 * Checks how the client reports its connection state when the server's sockets go away and come
 * back. One test drops and restores the connections and expects a single rejoin. Another keeps the
 * server away and expects three numbered reconnection attempts and then a final failure. A third
 * drops the connections before the client starts, so the first connect fails. Each test builds a
 * fresh MeetingServer and closes it afterwards.
 */
package io.evbenor.core

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.SocketConnectionEventListener
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.server.MeetingServer
import media.edge.PeerLeaveRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val server = MeetingServer()

    @After
    fun stop() = server.close()

    /**
     * Removes the join and self-media events, so only the ordered connection-state events are
     * compared.
     */
    private fun connectionEvents(client: TestClient) = client.events.filter {
        it !is DyteEventType.OnMeetingRoomJoined && it !is DyteEventType.OnMetaUpdate && it !is DyteEventType.OnSelfAudioUpdate &&
            it !is DyteEventType.OnSelfVideoUpdate
    }

    @Test
    fun aDroppedConnectionIsRejoined() {
        val alice = TestClient(server).join()
        assertEquals(
            listOf(DyteEventType.OnConnectingToMeetingRoom, DyteEventType.OnConnectedToMeetingRoom),
            connectionEvents(alice)
        )
        alice.events.clear()

        // Restore is held back until the client has reported reconnecting, so the drop is seen
        // before the server comes back.
        server.dropConnections()
        waitUntil { alice.has<DyteEventType.OnReconnectingToMeetingRoom>() }
        server.restore()
        waitUntil { alice.has<DyteEventType.OnReconnectedToMeetingRoom>() }

        assertEquals(
            listOf(
                DyteEventType.OnDisconnectedFromMeetingRoom, DyteEventType.OnReconnectingToMeetingRoom,
                DyteEventType.OnReconnectedToMeetingRoom
            ),
            connectionEvents(alice)
        )
        // A successful rejoin sends a PeerLeaveRequest for the old media session and JOIN_ROOM
        // again: one from the first join plus one from the rejoin gives 2.
        assertTrue(server.mediaMessages.any { it.peerId == alice.peerId && it.message is PeerLeaveRequest })
        assertEquals(2, server.roomMessages.count { it.peerId == alice.peerId && it.type == "JOIN_ROOM" })
        assertTrue(alice.has<DyteEventType.OnMeetingRoomJoined>())
    }

    @Test
    fun aServerThatStaysAwayFailsTheReconnection() {
        val alice = TestClient(server).join()
        val states = CopyOnWriteArrayList<SocketConnectionEvent>()
        alice.container.socketController.addConnectionListener(object : SocketConnectionEventListener {
            override fun onConnectionEvent(event: SocketConnectionEvent) {
                states.add(event)
            }
        })

        server.dropConnections()
        waitUntil { alice.has<DyteEventType.OnMeetingRoomReconnectionFailed>() }

        // The first two events after the listener is added are skipped. For 3 attempts the
        // expected list is Attempt(1), AttemptFailed(1), Attempt(2), AttemptFailed(2), Attempt(3),
        // AttemptFailed(3), then ReconnectionFailed, which is 7 events.
        assertEquals(
            (1..3).flatMap { listOf(SocketConnectionEvent.ReconnectionAttempt(it), SocketConnectionEvent.ReconnectionAttemptFailed(it)) } +
                SocketConnectionEvent.ReconnectionFailed,
            states.drop(2)
        )
        // Only the first join reached the room, because no reconnection succeeded.
        assertEquals(1, server.roomMessages.count { it.type == "JOIN_ROOM" })
    }

    @Test
    fun aFirstConnectionThatFailsIsReported() {
        // The client only starts here and never joins, so the failure comes while connecting for
        // the first time.
        server.dropConnections()
        val alice = TestClient(server).start()

        assertEquals(
            listOf(DyteEventType.OnConnectingToMeetingRoom, DyteEventType.OnMeetingRoomConnectionFailed),
            alice.events
        )
    }
}
