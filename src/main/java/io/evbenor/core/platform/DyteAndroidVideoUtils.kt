/*
 * Keeps one cached VideoView per participant id for camera video and a separate one for screen
 * share, creating each view lazily on its first request. New views are built on the platform
 * activity and bound to the participant through setup with the shared controller container.
 * destroyView releases and removes a participant's views from both caches, and destroyAll releases
 * every cached view and empties both caches.
 */
package io.evbenor.core.platform

import android.content.Context

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

internal class DyteAndroidVideoUtils(utilsProvider: IDytePlatformUtilsProvider) :
    IDyteVideoUtils {
    private val utilsProvider: IDytePlatformUtilsProvider;
    /**
     * Keyed by participant id, so a participant holds at most one camera view here; the same id
     * may also hold an entry in screenShareViews.
     */
    private val videoViews = HashMap<String, VideoView>();
    private val screenShareViews = HashMap<String, VideoView>();

    init {
        this.utilsProvider = utilsProvider;
    }

    override fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView {
        if (videoViews.containsKey(participant.id)) {
            return videoViews.getValue(participant.id);
        } else {
            // The cast fails with an exception if getActivity returns something that is not a
            // Context.
            val videoView: VideoView =
                VideoView(utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context);
            videoView.setup(
                utilsProvider.controllerContainer,
                participant
            );
            // Caching means later calls with the same id return this instance without running
            // setup again.
            videoViews.put(participant.id, videoView);
            return videoView;
        }

    }

    override fun getScreenShareView(participant: DyteScreenShareMeetingParticipant): VideoView {
        if (screenShareViews.containsKey(participant.id)) {
            return screenShareViews.getValue(participant.id);
        } else {
            val videoView: VideoView =
                VideoView(utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context);
            videoView.setup(
                utilsProvider.controllerContainer,
                participant
            );
            screenShareViews[participant.id] = videoView;
            return videoView;
        }
    }

    override fun destroyView(participant: DyteMeetingParticipant) {
        // Both maps are checked because one id can own a camera view and a screen-share view; an
        // id with no view is a no-op through the safe call.
        videoViews.remove(participant.id)?.release();
        screenShareViews.remove(participant.id)?.release();
    }

    override fun destroyAll() {
        // Views are released before the maps are cleared, because clearing drops the only references
        // held here.
        videoViews.values.forEach { value ->
            value.release();
        }
        screenShareViews.values.forEach { value ->
            value.release();
        }

        videoViews.clear();
        screenShareViews.clear();
    }
}
