/*
 * Binds one podcast per list row, showing the uppercased title and the publish date split into a
 * month-and-year label and a separate day label.
 */
package com.caldalia.arseblog.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.caldalia.arseblog.R
import com.caldalia.arseblog.model.PodcastData

import java.text.SimpleDateFormat
import java.util.Locale

class PodcastDataListViewAdapter(layoutInflater: LayoutInflater) : GenericDataListViewAdapter<PodcastData>(layoutInflater) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        val currentView = convertView ?:
        layoutInflater.inflate(R.layout.fragment_cell_podcast, parent, false)

        val data = getItem(position)

        val txtTitle = currentView.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = data.title.uppercase(Locale.ROOT)

        run {
            // Gives the abbreviated month name and four-digit year in the root locale, uppercased
            // so the month reads in capitals.
            val formatter = SimpleDateFormat("MMM yyyy", Locale.ROOT)
            val txtMonth = currentView.findViewById<TextView>(R.id.txtMonth)
            txtMonth.text = formatter.format(data.publishedDate).uppercase(Locale.ROOT)
        }
        run {
            // Two-digit, zero-padded day of month, so day 7 shows as "07"; uppercasing has no
            // effect on digits.
            val formatter = SimpleDateFormat("dd", Locale.ROOT)
            val txtDay = currentView.findViewById<TextView>(R.id.txtDay)
            txtDay.text = formatter.format(data.publishedDate).uppercase(Locale.ROOT)
        }

        return currentView
    }
}
