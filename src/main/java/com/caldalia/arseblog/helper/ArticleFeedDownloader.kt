/*
 * Fetches one feed type's RSS document, turns each item into an article and hands the list to a
 * listener. downloadArticlesForFeedType checks connectivity through NetworkHelper, then issues an
 * asynchronous GET. On success the body is decoded as UTF-8 and parsed by generateArticlesFromXML,
 * which calls getImageFromDescription for each description; the result is written by
 * storeArticlesInDatabase and then passed to listener.success. A missing connection or an HTTP
 * failure ends in listener.failure instead, with no parsing or storage.
 */
package com.caldalia.arseblog.helper

import android.content.Context
import com.caldalia.arseblog.interface_.GenericDataReturnInterface
import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.model.enum_.ArseblogFeedType
import com.caldalia.arseblog.model.mutable.MutableArticleData
import com.caldalia.arseblog.room.AppDatabase
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import java.io.IOException
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ArticleFeedDownloader {
    companion object {
        /**
         * Returns at once, and the outcome arrives later through the listener.
         */
        fun downloadArticlesForFeedType(context: Context, feedType: ArseblogFeedType, listener: GenericDataReturnInterface<List<ArticleData>>){
            var client = AsyncHttpClient()

            // Do we have internet connection? If not, call failure.
            if (!NetworkHelper.deviceHasInternetConnection(context)) {
                // No request is made while offline, so the stored articles are not touched.
                listener.failure()
                return
            }

            client.get(feedType.URL, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: ByteArray?) {
                    // A null body returns here, so neither the database nor the listener is
                    // reached for that response.
                    var xmlResponseString = String(response ?: return, Charsets.UTF_8)
                    var articles = generateArticlesFromXML(xmlResponseString, feedType)
                    // Storage runs on its own thread, so the listener can receive the articles
                    // before the old rows for this feed type have been replaced.
                    storeArticlesInDatabase(context, feedType, articles)
                    listener.success(articles)
                }

                // Status code, body and error are all discarded, and the listener only learns that
                // the download failed.
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: ByteArray?, error: Throwable?) {
                    listener.failure()
                }

                override fun onStart() {
                }

                override fun onRetry(retryNo: Int) {
                }

            })


        }

        /**
         * Walks the pull-parser events once. A start tag named item opens a fresh
         * MutableArticleData and sets inEntry. Child tags fill its fields only while inEntry is
         * true, so the channel's own title, link and description outside any item are ignored. The
         * closing item tag converts the data with generateArticleData and keeps the result only
         * when it is not null. Tag names are compared with their prefix, as in dc:creator, because
         * the factory's parser is used without enabling namespaces.
         */
        private fun generateArticlesFromXML(xmlResponseString: String, feedType: ArseblogFeedType): List<ArticleData> {
            var articleList = ArrayList<ArticleData>()

            var mutableData: MutableArticleData? = null

            try {
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                parser.setInput(StringReader(xmlResponseString))

                var eventType = parser.eventType
                var inEntry = false

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // Text and document events have no name, so only tags reach the when below.
                    var name = parser.name

                    if(name != null){
                        when (eventType) {
                            XmlPullParser.START_TAG -> {
                                if (name == "item") {
                                    mutableData = MutableArticleData()
                                    mutableData.feedType = feedType
                                    inEntry = true
                                } else if (inEntry) {

                                    if (name == "title") {
                                        // nextText leaves the parser on this element's end tag,
                                        // and the next call to next at the loop's foot steps past
                                        // it without handling it.
                                        mutableData?.title = parser.nextText()
                                    }
                                    else if (name == "dc:creator") {
                                        mutableData?.author = parser.nextText()
                                    }
                                    else if (name == "content:encoded") {
                                        mutableData?.htmlContent = parser.nextText()
                                    } else if (name == "link") {
                                        mutableData?.url = parser.nextText()
                                    } else if (name == "guid") {
                                        mutableData?.guid = parser.nextText()
                                    } else if (name == "description") {
                                        // The description is only mined for an image URL. If that
                                        // markup is not well-formed, this item has no image and
                                        // the rest of the feed is still read.
                                        val descriptionValue =  parser.nextText()
                                        if (descriptionValue != null) {
                                            val imageURL = try { getImageFromDescription(descriptionValue, factory) } catch (e: XmlPullParserException) { null }
                                            if (imageURL != null) {
                                                mutableData?.imageURL = imageURL
                                            }
                                        }
                                    } else if (name == "pubDate") {
                                        // Expects an abbreviated English day name, day,
                                        // abbreviated month, four-digit year, 24-hour time and
                                        // zone, whatever the device locale. Text that does not
                                        // parse leaves publishedDate unset.
                                        var dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                                        try {
                                            mutableData?.publishedDate = dateFormat.parse(parser.nextText())
                                        } catch (e: ParseException) {
                                        }

                                    }
                                }
                            }

                            XmlPullParser.END_TAG -> {
                                if (name == "item") {
                                    // Add new converted object to array
                                    mutableData?.let { data -> data.generateArticleData()?.let { articleList.add(it) } } // add the object to the list if parse was successful.
                                    // Clearing these stops stray tags between items from writing
                                    // into the finished item or into a later one.
                                    mutableData = null
                                    inEntry = false
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
            } catch (exception: XmlPullParserException) {
                // if there an error, return what you have generated so far.
                return articleList
            } catch (exception: Throwable){
                // if there an error, return what you have generated so far.
                return articleList
            }

            // Both catch blocks above return this same list, so a parse error or any other
            // exception still yields the items closed before it, possibly none.
            return articleList
        }

        // Returns the src of the first img tag in the description markup, if any.
        @Throws(IOException::class, XmlPullParserException::class)
        private fun getImageFromDescription(inputString: String, xmlFactoryObject: XmlPullParserFactory): String? {
            // A separate parser from the shared factory reads the description text as its own
            // document, so its errors never move the feed parser's position.
            var parser = xmlFactoryObject.newPullParser()
            parser.setInput(StringReader(inputString))
            var eventType = parser.eventType
            var name: String?

            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.name

                if (name != null) {
                    // The first img tag met returns its src, and a missing src attribute gives
                    // null.
                    if (name == "img") {

                        return parser.getAttributeValue(null, "src")

                    }
                }

                eventType = parser.next()
            }

            return null
        }

        private fun storeArticlesInDatabase(context: Context, feedType: ArseblogFeedType, articles: List<ArticleData>){
            // An empty list, from an empty feed or a parse that failed early, leaves the stored
            // articles for this feed type as they are.
            if(articles.isEmpty()){
                return
            }

            Thread(Runnable {
                var db = AppDatabase(context)
                // Old rows for this feed type are deleted before the new ones are inserted, so the
                // stored set is replaced rather than merged.
                db.articlesDAO().deleteByFeedType(feedType.feedType)
                db.articlesDAO().insertAll(articles)
            }).start()
        }
    }
}
