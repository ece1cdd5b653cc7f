/*
 * Downloads the podcast RSS feed and turns each item element into a PodcastData.
 * downloadPodcastData checks connectivity, fetches the feed asynchronously, and either hands the
 * parsed list to the listener or reports failure. generatePodcastsFromXML walks the XML with a
 * pull parser: it fills a MutablePodcastData between an item's start and end tags and adds
 * whatever generatePodcastData returns. Parsing stops at the first exception and keeps the items
 * finished so far.
 */
package com.caldalia.arseblog.helper

import android.content.Context
import com.caldalia.arseblog.interface_.GenericDataReturnInterface
import com.caldalia.arseblog.model.PodcastData
import com.caldalia.arseblog.model.mutable.MutablePodcastData
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class PodcastFeedDownloader {

    companion object {

        fun downloadPodcastData(context: Context, listener: GenericDataReturnInterface<List<PodcastData>>) {

            // With no connection the listener fails at once, before any request is made.
            if (!NetworkHelper.deviceHasInternetConnection(context)) {
                listener.failure()
                return
            }

            // AsyncHttpClient returns immediately; the result reaches the listener later through
            // onSuccess or onFailure.
            AsyncHttpClient().get("https://rss.acast.com/arseblog", object : AsyncHttpResponseHandler() { override fun onStart() {}
                override fun onSuccess(statusCode: Int, headers: Array<out Header>, response: ByteArray) {
                    val strResponse = String(response , Charsets.UTF_8)
                    // A body that fails to parse still ends in success, possibly with an empty
                    // list, because generatePodcastsFromXML catches its own errors.
                    val podcastArray = generatePodcastsFromXML(strResponse)
                    listener.success(podcastArray)
                }
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: ByteArray?, e: Throwable?) {
                    listener.failure()
                }
                override fun onRetry(retryNo: Int) {}
            })

        }

        internal fun generatePodcastsFromXML(xmlString: String): List<PodcastData> {
            val returnArray: ArrayList<PodcastData> = arrayListOf()

            // Holds the last title seen outside an item and is copied as artist into each item
            // started after it; items that come before any such title get a null artist.
            var channelTitle : String? = null

            try {
                val xmlFactoryObject = XmlPullParserFactory.newInstance()
                val xmlParser = xmlFactoryObject.newPullParser()
                xmlParser.setInput(StringReader(xmlString))

                var mutablePodcastItem: MutablePodcastData? = null
                var insideItem = false

                var eventType = xmlParser.eventType

                // Checks whether the current TAG is equal to our expected values.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // Text and document events have no name; the placeholder keeps the comparisons
                    // below from working with null.
                    val name = xmlParser.name ?: "unknown"

                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // A new item start replaces any item still being filled, and that
                            // unfinished item is dropped.
                            if (name == "item") {
                                insideItem = true
                                mutablePodcastItem = MutablePodcastData()
                                mutablePodcastItem.artist = channelTitle
                            } else if (insideItem == false && name == "title") {
                                // nextText reads through the matching end tag, so those end tags
                                // never reach the END_TAG branch below.
                                channelTitle = xmlParser.nextText()
                            } else if (insideItem) {
                                when (name) {
                                    "title" -> {
                                        mutablePodcastItem?.title = xmlParser.nextText()
                                    }
                                    "description" -> {
                                        mutablePodcastItem?.description = xmlParser.nextText()
                                    }
                                    "itunes:image" -> {
                                        // Image and audio links come from attributes rather than
                                        // text, so the parser stays on the start tag here.
                                        mutablePodcastItem?.imageURL = xmlParser.getAttributeValue(null, "href")
                                    }
                                    "enclosure" -> {
                                        mutablePodcastItem?.audioURL = xmlParser.getAttributeValue(null, "url")
                                    }
                                    "pubDate" -> {
                                        val pubDateStr = xmlParser.nextText()
                                        // Expects a day name, day, month name, year, time and
                                        // zone; Locale.ENGLISH keeps the names parseable on
                                        // devices set to other languages. A date that fails to
                                        // parse leaves publishedDate unset and parsing continues.
                                        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                                        try {
                                            val pubDate = sdf.parse(pubDateStr)
                                            mutablePodcastItem?.publishedDate = pubDate
                                        } catch (e: ParseException) {}
                                    }
                                    "itunes:duration" -> {
                                        val strDuration = xmlParser.nextText()
                                        mutablePodcastItem?.duration = generateDuration(strDuration)
                                    }
                                }
                            }

                        }
                        XmlPullParser.END_TAG -> {
                            if (name == "item") {
                                insideItem = false
                                // generatePodcastData may return null, in which case the item is
                                // not added.
                                mutablePodcastItem?.generatePodcastData()?.let {
                                    returnArray.add(it)
                                }
                                mutablePodcastItem = null
                            }
                        }
                    }
                    eventType = xmlParser.next()
                }

            } catch (e: XmlPullParserException) {

            } catch (e: Throwable) {

            }

            // Both catches end parsing quietly, so the list holds every item completed before the
            // error, or none.
            return returnArray
        }

        // Private Functions
        ////////////////////////
        private fun getImageFromDescription(description: String, xmlFactoryObject: XmlPullParserFactory): String? {
            // Parses the description as its own XML document and returns the src attribute of the
            // first element named img, or null if none is found before the document ends.
            val xmlParser = xmlFactoryObject.newPullParser()
            xmlParser.setInput(StringReader(description))
            var eventType = xmlParser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {

                val name = xmlParser.name

                if (name != null) {
                    if (name == "img") {
                        return xmlParser.getAttributeValue(null, "src")
                    }
                }

                eventType = xmlParser.next()
            }

            return null
        }

        private fun generateDuration(string: String) : Int? {
            val array = string.split(":")
            // Needs at least three colon-separated parts: "01:02:03" gives 3600 + 120 + 3 = 3723
            // seconds, while "45:10" gives null. Extra parts are ignored, and a non-numeric part
            // throws NumberFormatException, which ends the whole feed parse through the Throwable
            // catch.
            if (array.size < 3) { return null }
            return array[0].toInt() * 3600 + array[1].toInt() * 60 + array[2].toInt()
        }

    }

}
