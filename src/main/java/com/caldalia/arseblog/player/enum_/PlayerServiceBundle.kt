/*
 * Names the bundle keys, as raw strings, for a received duration and for playback paused, playing,
 * finished, updated and verified updates.
 */
package com.caldalia.arseblog.player.enum_

enum class PlayerServiceBundle(val rawValue: String) {

    BUNDLE_DURATION_RECEIVED("DURATION_RECEIVED"),
    BUNDLE_PLAYBACK_PAUSED("PLAYBACKPAUSED"),
    BUNDLE_PLAYBACK_PLAYING("PLAYBACKPLAYING"),
    BUNDLE_PLAYBACK_FINISHED("PLAYBACKFINISHED"),
    BUNDLE_PLAYBACK_UPDATED("PLAYBACKUPDATED"),
    BUNDLE_PLAYBACK_VERIFIED("PLAYBACKVERIFIED")

}
