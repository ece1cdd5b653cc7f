/*
 * Drives a single MediaPlayer through loading, playing, pausing and stopping, and passes each
 * change on to the registered listeners. setPodcast releases any earlier player, reports the new
 * podcast and LOADING, then prepares asynchronously; once prepared it reports the duration and
 * starts playing. The status setter is the one place that calls playbackChanged, and
 * progressReporter re-posts itself on the main looper every second while playing. stop, and the
 * end of a track, release the player, report STOPPED and then a null podcast.
 */
package com.caldalia.arseblog.player

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.caldalia.arseblog.model.PodcastData

/**
 * Plays one podcast at a time. Listeners are told on the main thread; seconds are whole seconds.
 */
class PlayerManager private constructor() {

    enum class PlayBackStatus {
        LOADING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    interface PlayerManagerListener {
        fun podcastChanged(podcast: PodcastData?)
        fun playbackChanged(status: PlayBackStatus)
        fun currentSeconds(seconds: Int)
        fun durationReceived(duration: Int)
    }

    companion object {
        private val instance = PlayerManager()

        fun getInstance() = instance
    }

    private val listeners = mutableListOf<PlayerManagerListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null

    private var status = PlayBackStatus.STOPPED
        set(value) {
            field = value
            listeners.forEach { it.playbackChanged(value) }
        }

    // Reports the position once a second while playing.
    private val progressReporter = object : Runnable {
        override fun run() {
            // Once release has nulled the player, a pending tick ends here without re-posting
            // itself.
            val player = mediaPlayer ?: return
            listeners.forEach { it.currentSeconds(player.currentPosition / 1000) }
            handler.postDelayed(this, 1000)
        }
    }

    fun addListener(listener: PlayerManagerListener) {
        listeners.add(listener)
    }

    fun setPodcast(podcast: PodcastData) {
        release()
        listeners.forEach { it.podcastChanged(podcast) }
        // The status is set before the player exists, so listeners see LOADING while preparation
        // runs.
        status = PlayBackStatus.LOADING
        mediaPlayer = MediaPlayer().apply {
            setDataSource(podcast.audioURL)
            setOnPreparedListener { player ->
                listeners.forEach { it.durationReceived(player.duration / 1000) }
                // The duration arrives in milliseconds and is truncated: 125400 ms is reported as
                // 125.
                play()
            }
            // Without an error listener, an error also ends here.
            setOnCompletionListener { this@PlayerManager.stop() }
            prepareAsync()
        }
    }

    // Pauses while playing and resumes while paused; does nothing while loading or stopped.
    fun togglePlayBack() {
        val player = mediaPlayer ?: return
        when (status) {
            PlayBackStatus.PLAYING -> {
                player.pause()
                // Removing the tick keeps the position still while paused; play posts it again on
                // resume.
                handler.removeCallbacks(progressReporter)
                status = PlayBackStatus.PAUSED
            }
            PlayBackStatus.PAUSED -> play()
            else -> {}
        }
    }

    fun stop() {
        release()
        // release runs first, so a listener reacting to STOPPED finds no player left.
        status = PlayBackStatus.STOPPED
        listeners.forEach { it.podcastChanged(null) }
    }

    private fun play() {
        mediaPlayer?.start()
        status = PlayBackStatus.PLAYING
        handler.post(progressReporter)
    }

    private fun release() {
        handler.removeCallbacks(progressReporter)
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
