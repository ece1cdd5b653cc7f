/*
 * Builds the podcast list screen and connects it to the shared PlayerManager singleton.
 * onCreateView inflates the layout, hides the player bar, then wires the buttons, the list and the
 * player listener in that order. A feed download fills the list. Tapping a row hands its
 * PodcastData to the player, and the player's callbacks show or hide the bar, set its title and
 * swap the play/pause icon.
 */
package com.caldalia.arseblog.fragment.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.caldalia.arseblog.R
import com.caldalia.arseblog.adapter.PodcastDataListViewAdapter
import com.caldalia.arseblog.helper.PodcastFeedDownloader
import com.caldalia.arseblog.interface_.GenericDataReturnInterface
import com.caldalia.arseblog.model.PodcastData
import com.caldalia.arseblog.player.PlayerManager
import com.caldalia.arseblog.player.PlayerManager.PlayBackStatus
import com.caldalia.arseblog.player.PlayerManager.PlayerManagerListener

class PodcastListFragmentView : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_view_podcast_list, container, false)
        val layout = view.findViewById<ConstraintLayout>(R.id.layoutPodcastPlayer)
        // The player bar starts hidden. It appears only when podcastChanged reports a non-null
        // podcast.
        layout.visibility = View.GONE

        setupButtonInteractions(view)
        setupListView(view)
        setupPlayerManagerEvents(view)

        return view
    }

    private fun setupButtonInteractions(currentView: View) {
        // Both buttons only forward taps to the singleton. Any icon or visibility change comes
        // back through the listener registered in setupPlayerManagerEvents.
        currentView.findViewById<Button>(R.id.btnStop).setOnClickListener {
            PlayerManager.getInstance().stop()
        }

        currentView.findViewById<Button>(R.id.btnPlayToggle).setOnClickListener {
            PlayerManager.getInstance().togglePlayBack()
        }
    }

    private fun setupListView(currentView: View) {
        // The adapter starts empty and is filled later by the download callback through update.
        val adapter = PodcastDataListViewAdapter(layoutInflater)
        val listView = currentView.findViewById<ListView>(R.id.listView)

        listView.adapter = adapter
        listView.dividerHeight = 10
        // The tapped position indexes the adapter's rows, so getItem maps the tap to the
        // PodcastData passed to setPodcast.
        listView.setOnItemClickListener { _, _, position, _ ->
            val data = adapter.getItem(position)
            PlayerManager.getInstance().setPodcast(data)
        }

        val txtStatus = currentView.findViewById<TextView>(R.id.txtStatus)
        // The result arrives through the callback. On success the rows are replaced and the status
        // text is hidden. On failure the status text stays visible and shows the failure message.
        PodcastFeedDownloader.downloadPodcastData(currentView.context, object : GenericDataReturnInterface<List<PodcastData>> {
            override fun success(data: List<PodcastData>) {
                adapter.update(data)
                txtStatus.visibility = View.GONE
            }

            override fun failure() {
                txtStatus.text = currentView.context.getString(R.string.podcast_list_status_failed)
            }
        })
    }

    private fun setupPlayerManagerEvents(currentView: View) {
        val layout = currentView.findViewById<ConstraintLayout>(R.id.layoutPodcastPlayer)
        val txtCurrentPodcastTitle = currentView.findViewById<TextView>(R.id.txtCurrentPodcastTitle)
        val imgPlaybackButton = currentView.findViewById<ImageView>(R.id.imgPlaybackButton)

        // The listener captures this view's widgets, so player events update only the views
        // inflated in this call.
        PlayerManager.getInstance().addListener(object : PlayerManagerListener {
            override fun podcastChanged(podcast: PodcastData?) {
                // A null podcast hides the bar and clears the title. Any podcast shows the bar
                // with its title.
                layout.visibility = if (podcast != null) View.VISIBLE else View.GONE
                txtCurrentPodcastTitle.text = podcast?.title
            }

            override fun playbackChanged(status: PlayBackStatus) {
                // Only PLAYING shows the pause icon. Every other status shows the play icon.
                val imageResource =
                    if (status == PlayBackStatus.PLAYING) R.mipmap.pause else R.mipmap.play
                imgPlaybackButton.setImageResource(imageResource)
            }

            override fun currentSeconds(seconds: Int) {

            }

            override fun durationReceived(duration: Int) {

            }
        })
    }
}
