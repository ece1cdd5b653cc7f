package com.caldalia.arseblog.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.caldalia.arseblog.helper.ArticleHTMLGenerator
import com.caldalia.arseblog.helper.NetworkHelper
import com.caldalia.arseblog.model.ArticleData

/**
 * Shows the "article_data" extra as HTML. The width handed to the generator is in dp, the unit of
 * the page's CSS pixels.
 */
class ArticleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val articleData = intent.getSerializableExtra("article_data") as ArticleData
        val html = ArticleHTMLGenerator.generateHTMLFromArticleData(articleData,
            resources.configuration.screenWidthDp, NetworkHelper.deviceHasInternetConnection(this))

        val webView = WebView(this)
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        setContentView(webView)
    }
}
