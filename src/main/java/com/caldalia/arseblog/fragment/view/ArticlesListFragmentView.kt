/*
 * Shows a refreshable list of articles for one feed type. Cached rows are read from the local
 * database on a background thread, and a network download replaces them. Both paths end in
 * updateListView, which swaps the adapter contents, stops the pull-to-refresh spinner, and shows a
 * status text and retry button when nothing is available. The retry button and pull-to-refresh
 * both re-run the download. After the first successful download, the article whose guid matches
 * guidToLoad is opened in ArticleActivity.
 */
package com.caldalia.arseblog.fragment.view

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.caldalia.arseblog.R
import com.caldalia.arseblog.activity.ArticleActivity
import com.caldalia.arseblog.adapter.ArticleDataListViewAdapter
import com.caldalia.arseblog.helper.ArticleFeedDownloader
import com.caldalia.arseblog.interface_.GenericDataReturnInterface
import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.model.enum_.ArseblogFeedType
import com.caldalia.arseblog.room.AppDatabase

class ArticlesListFragmentView : Fragment() {

    /**
     * Set this before the view is created, because both the cache query and the download read it.
     */
    var feedType : ArseblogFeedType = ArseblogFeedType.NEWS
    /**
     * Guid of an article to open automatically once downloaded articles arrive. It is cleared
     * after the first successful download, whether or not a match is found.
     */
    var guidToLoad : String? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val currentView = inflater.inflate(R.layout.fragment_view_articles_list,
            container, false)

        // The adapter is created with each view, and updateListView gets it back from
        // listView.adapter rather than from a field.
        val listViewAdapter = ArticleDataListViewAdapter(layoutInflater)

        val listView = currentView.findViewById<ListView>(R.id.listView)
        listView.adapter = listViewAdapter
        listView.dividerHeight = 0
        listView.divider = null
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            run {
                val data = listViewAdapter.getItem(i);
                openArticle(data)
            }
        }

        val txtStatus = currentView.findViewById<TextView>(R.id.txtStatus)
        // The view starts in the loading state, which stays until the first result reaches
        // updateListView.
        txtStatus.text = currentView.context.getText(R.string.article_download_status_loading)
        txtStatus.visibility = View.VISIBLE

        val btnRetry = currentView.findViewById<Button>(R.id.btnRetry)
        btnRetry.visibility = View.GONE
        btnRetry.setOnClickListener {
            run {
                txtStatus.text = currentView.context.getText(R.string.article_download_status_loading)
                btnRetry.visibility = View.GONE

                refreshArticles(currentView)
            }
        }

        // Pull to refresh
        val pullToRefresh: SwipeRefreshLayout = currentView.findViewById(R.id.pullToRefresh)
        pullToRefresh.setOnRefreshListener {
            refreshArticles(currentView)
        }

        // The cache read and the download are started together, and each passes its result to
        // updateListView.
        retrieveCachedArticles(currentView.context, currentView)
        refreshArticles(currentView)

        return currentView
    }

    private fun retrieveCachedArticles(context: Context, currentView: View) {
        // The query runs off the main thread. This Handler, bound to the main looper, posts the
        // result back, because views may only be touched on the main thread.
        val handler = Handler(Looper.getMainLooper());
        Thread {
            val db = AppDatabase(context)

            var newArticles : List<ArticleData>? = db.articlesDAO().findByFeedType(feedType.feedType)
            // An empty cache becomes null, which updateListView handles the same way as a failed
            // download.
            if (newArticles!!.isEmpty()) {
                newArticles = null
            }

            handler.post { updateListView(currentView, newArticles) }
        }.start()
    }

    private fun refreshArticles(currentView: View) {
        ArticleFeedDownloader.downloadArticlesForFeedType(currentView.context, feedType,
            object : GenericDataReturnInterface<List<ArticleData>> {
                override fun success(data: List<ArticleData>) {
                    updateListView(currentView, data)
                    openArticleBasedOnNotifications(data)
                }

                override fun failure() {
                    updateListView(currentView, null)
                }
            })
    }

    private fun updateListView(currentView: View, newArticles: List<ArticleData>?) {
        val listView = currentView.findViewById<ListView>(R.id.listView)
        val listViewAdapter = listView.adapter as ArticleDataListViewAdapter

        val txtStatus = currentView.findViewById<TextView>(R.id.txtStatus)
        val btnRetry = currentView.findViewById<Button>(R.id.btnRetry)

        // Pull to refresh
        val pullToRefresh: SwipeRefreshLayout = currentView.findViewById(R.id.pullToRefresh)
        pullToRefresh.isRefreshing = false

        // The status text and retry button appear together for null or empty input and are hidden
        // otherwise. The adapter is emptied in both of those cases.
        val empty = newArticles == null || newArticles.isEmpty()
        txtStatus.visibility = if (empty) View.VISIBLE else View.GONE
        btnRetry.visibility = if (empty) View.VISIBLE else View.GONE

        if (newArticles == null) {
            txtStatus.text = currentView.context.getString(R.string.article_download_status_error)
            listViewAdapter.update(arrayListOf())
        } else if (newArticles.isEmpty()) {
            txtStatus.text = currentView.context.getString(R.string.article_download_status_error)
            listViewAdapter.update(arrayListOf())
        } else {
            listViewAdapter.update(newArticles)
        }
    }

    private fun openArticleBasedOnNotifications(articles: List<ArticleData>) {
        if (guidToLoad != null) {
            val article = articles.firstOrNull { article -> article.guid == guidToLoad }
            if (article != null) {
                openArticle(article)
            }

            guidToLoad = null
        }
    }

    private fun openArticle(articleData : ArticleData) {
        // Passes the article under the "article_data" extra key.
        val intent = Intent(activity, ArticleActivity::class.java)
        intent.putExtra("article_data", articleData);
        activity?.startActivity(intent)
    }
}
