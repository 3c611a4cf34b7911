/*
 * Tracks the room's other peers and their screen shares in two copy-on-write lists, so readers get
 * stable snapshots while socket and media handlers change them. A room state rebuilds both lists.
 * Peer-joined and consumer pushes add entries. Mute and consumer events update one joined peer and
 * then fire OnPeerUpdate. A screen-share entry starts without a track, which
 * onPeerScreenShareStarted attaches later.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.webrtc.VideoStreamTrack
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The other peers of the room and their screen shares. Each handler updates a participant and
 * tells the app.
 */
class ParticipantController internal constructor(private val controllerContainer: IControllerContainer) {
    /**
     * onPeerJoined removes any entry with the same id before adding, and handleRoomState clears
     * the whole list.
     */
    private val joined = CopyOnWriteArrayList<DyteJoinedMeetingParticipant>()
    /**
     * addScreenShare adds at most one entry per peer id. Entries leave through handleRoomState's
     * clear or onPeerScreenSharedEnded.
     */
    private val screenshares = CopyOnWriteArrayList<DyteScreenShareMeetingParticipant>()

    /**
     * The page of joined participants shown.
     */
    var page = 0
        private set

    /**
     * Copies both lists, so the returned object does not change while handlers run.
     */
    fun getMeetingRoomParticipants() = DyteRoomParticipants(joined.toList(), screenshares.toList())

    /**
     * Accepts any Int, including negatives, and nothing in this class reads page.
     */
    fun setPage(page: Int) {
        this.page = page
    }

    fun handleRoomState(roomState: WebSocketRoomStateModel) {
        // Reads the lateinit self, so this throws if the room state arrives before
        // DyteMobileClient.init has set self.
        val selfId = controllerContainer.selfController.self.id
        joined.clear()
        screenshares.clear()
        // Both lists were cleared first, so a peer missing from the new state disappears. For
        // example, peers [self, A, B] with only B presenting give joined [A, B] and screenshares
        // [B].
        roomState.peers.filter { it.id != selfId }.forEach(::onPeerJoined)
    }

    /**
     * A peer that joins again replaces its earlier entry.
     */
    fun onPeerJoined(peer: WebSocketPeerModel) {
        joined.removeAll { it.id == peer.id }
        joined.add(
            DyteJoinedMeetingParticipant(
                peer.id, peer.userId, peer.displayName, peer.picture, peer.isHost, peer.clientSpecificId, peer.flags,
                peer.presetName, controllerContainer
            )
        )
        // Runs after the add, so addScreenShare finds this peer's name in joined.
        if (peer.presenting) addScreenShare(peer.id)
    }

    // The room may answer with the name it gave self.
    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) {
        // When the answer has no peer, self's name stays as it was.
        joinRoom.peer?.let { controllerContainer.selfController.self.name = it.displayName }
    }

    /**
     * A peer that starts sharing its screen gets its screen-share participant, whose track comes
     * with its consumer.
     */
    fun addScreenShare(peerId: String) {
        // An existing entry for the id is kept, so a repeat call does nothing. When the peer is
        // not yet in joined, the entry gets a null name.
        if (screenshares.none { it.id == peerId }) {
            screenshares.add(
                DyteScreenShareMeetingParticipant(peerId, joined.find { it.id == peerId }?.name, controllerContainer)
            )
        }
    }

    private fun updatePeer(peerId: String, update: (DyteJoinedMeetingParticipant) -> Unit) {
        // An unknown peer id is ignored and no event fires.
        val peer = joined.find { it.id == peerId } ?: return
        update(peer)
        // Fired on the caller's thread, after the change, with the same object that is kept in
        // joined.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerUpdate(peer))
    }

    fun onPeerAudioMuted(model: WebSocketPeerMuteModel) = updatePeer(model.peerId) { it._audioEnabled = false }

    fun onPeerAudioUnmuted(model: WebSocketPeerMuteModel) = updatePeer(model.peerId) { it._audioEnabled = true }

    /**
     * Video state follows consumer close and resume pushes, while audio follows explicit mute
     * pushes.
     */
    fun onPeerVideoMuted(model: WebSocketConsumerClosedModel) = updatePeer(model.peerId) { it._videoEnabled = false }

    fun onPeerVideoUnmuted(model: WebSocketConsumerResumedModel) = updatePeer(model.peerId) { it._videoEnabled = true }

    fun onParticipantVideoMuted(peer: DyteMeetingParticipant) = updatePeer(peer.id) { it._videoEnabled = false }

    /**
     * Also stores the track, so a VideoView set up after this shows it.
     */
    fun onParticipantVideoUnmuted(peer: DyteMeetingParticipant, track: VideoStreamTrack) = updatePeer(peer.id) {
        it._videoEnabled = true
        it._videoTrack = track
    }

    fun onPeerScreenShareStarted(participant: DyteScreenShareMeetingParticipant, track: VideoStreamTrack) {
        // The track is set before the event fires, so listeners see it.
        participant._screenShareTrack = track
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerScreenShareStarted(participant))
    }

    fun onPeerScreenSharedEnded(participant: DyteScreenShareMeetingParticipant) {
        // Cleared before removal, but a VideoView already set up keeps its own reference until
        // release or the next setup.
        participant._screenShareTrack = null
        // The event still fires when the participant was not in the list.
        screenshares.remove(participant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerScreenShareEnded(participant))
    }
}
