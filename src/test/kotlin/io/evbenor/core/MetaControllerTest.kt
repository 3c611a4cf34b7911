/*
 * Starts clients without joining and checks what the meta controller reads from the token and the
 * server. A token that carries a meeting id counts as a v2 token, and the id also serves as the
 * room name. Without an id the room name comes from meetingInfo, and without either one, init
 * fails. The config flags and the base URL are checked last.
 */
package io.evbenor.core

import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.server.MeetingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetaControllerTest {
    private val server = MeetingServer()

    @After
    fun stop() = server.close()

    @Test
    fun theStartReadsTheMeetingFromTokenAndApi() {
        // The first client has a meeting id in its token. The second has none and sets roomName on
        // its MeetingInfo before start, so its name is taken from there.
        val v2 = TestClient(server, participant(viewType = "WEBINAR"), meetingId = "meeting-7").start()
        val named = TestClient(server, meetingId = null).apply { meetingInfo.roomName = "room-1" }.start()
        val meta = v2.container.metaController

        assertTrue(meta.isV2AuthToken())
        assertEquals("meeting-7", meta.getRoomName())
        assertEquals("meeting-7", meta.getMeetingId())
        assertFalse(named.container.metaController.isV2AuthToken())
        assertEquals("room-1", named.container.metaController.getRoomName())
        assertEquals(listOf("Alice", "org-1", "WEBINAR", "Stand-in meeting"),
            listOf(meta.getDisplayName(), meta.getOrgId(), meta.getRoomType(), meta.getMeetingTitle()))
        assertTrue(meta.isWebinar() && !meta.isGroupCall())
        // Both clients get the same room UUID from the server, whichever way they named the room.
        assertEquals(named.container.metaController.getRoomUuid(), meta.getRoomUuid())
        // A peer id is stable across calls, and each client has its own.
        assertEquals(meta.getPeerId(), meta.getPeerId())
        assertNotEquals(named.peerId, v2.peerId)
    }

    @Test
    fun aMeetingWithNoIdCannotStart() {
        val client = TestClient(server, meetingId = null)

        // The IllegalArgumentException thrown inside init comes back to the test through pump,
        // which awaits the task.
        assertThrows(IllegalArgumentException::class.java) { pump { client.client.init(client.meetingInfo) } }
    }

    @Test
    fun baseUrlAndConfigFlags() {
        // With enableAudio false, invalidateDefautlAudioSetting still makes audio count as
        // enabled, while video stays off. The base URL loses its "/v2" suffix.
        val meta = TestClient(server, config = MeetingConfig(false, false, invalidateDefautlAudioSetting = true)).start()
            .container.metaController

        assertEquals(server.baseUrl.removeSuffix("/v2"), meta.getBaseUrlWithoutVersion())
        assertTrue(meta.isAudioEnabled())
        assertFalse(meta.isVideoEnabled())
    }
}
