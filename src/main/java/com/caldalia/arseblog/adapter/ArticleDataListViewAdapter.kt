/*
 * Binds one article per list row: it reuses or inflates the article cell, fills in the title and
 * the elapsed time since publishing, and loads the article image asynchronously with Glide.
 */
package com.caldalia.arseblog.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.caldalia.arseblog.R
import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.utils.LocalDateTimeUtils

import java.util.Locale

class ArticleDataListViewAdapter(layoutInflater: LayoutInflater) : GenericDataListViewAdapter<ArticleData>(layoutInflater) {

    /**
     * Recycled rows arrive as convertView, so every field is rewritten here. Glide's into()
     * replaces any request still pending on the reused image view, so an earlier row's image
     * cannot land in this one.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        val currentView = convertView ?:
        layoutInflater.inflate(R.layout.fragment_cell_article, parent, false)

        val data = getItem(position)

        val txtTitle = currentView.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = data.title.uppercase(Locale.ROOT)

        val txtDate = currentView.findViewById<TextView>(R.id.txtDate)
        txtDate.text = LocalDateTimeUtils.generateFormattedElapsedTime(data.publishedDate)

        val img = currentView.findViewById<ImageView>(R.id.imageView)
        Glide.with(currentView.context)
            .load(data.imageURL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(RequestOptions().placeholder(R.color.colorPrimary).centerCrop())
            .into(img)

        return currentView
    }
}
