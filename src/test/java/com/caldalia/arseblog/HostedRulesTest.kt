/*
 * Checks rules the Kotlin helpers and models keep: token info built from JSON and from response
 * headers, the pledge check and the token's renewal window, endpoint info round trips, podcast
 * feed parsing from a test resource, Room DAOs that replace and delete by feed type plus the
 * default storage entity, and mutable builders that give null when a field is missing. The DAO
 * test resets the process first and runs its Room calls on a worker thread.
 */
package com.caldalia.arseblog

import com.caldalia.arseblog.helper.PatreonManager
import com.caldalia.arseblog.helper.PodcastFeedDownloader
import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.model.NotificationEndpointInfo
import com.caldalia.arseblog.model.PatreonTokenInformation
import com.caldalia.arseblog.model.enum_.ArseblogFeedType
import com.caldalia.arseblog.model.mutable.MutableArticleData
import com.caldalia.arseblog.model.mutable.MutablePodcastData
import cz.msebera.android.httpclient.message.BasicHeader
import java.util.Date
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the hosted screens and helpers rest on; internal members are reached from Kotlin. */
@RunWith(RobolectricTestRunner::class)
class HostedRulesTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86400000L

    @Test
    fun patreonTokenShapesHeadersAndRoundTrip() {
        val now = System.currentTimeMillis()
        // expiry_date is read as an absolute time in milliseconds.
        val stored = PatreonTokenInformation.generate("""{"access_token":"a","refresh_token":"r","expiry_date":"1700000000000"}""")
        assertEquals(PatreonTokenInformation("a", "r", Date(1700000000000)), stored)
        // expires_in is seconds from now: 3600 gives an expiry 3,600,000 ms ahead, allowed 5 s of
        // slack.
        val fresh = PatreonTokenInformation.generate("""{"access_token":"a","refresh_token":"r","expires_in":3600}""")!!
        assertTrue(Math.abs(fresh.expiresDate.time - now - 3600000) < 5000)
        // Missing the refresh token, or both expiry forms, or not JSON at all, gives null.
        assertNull(PatreonTokenInformation.generate("""{"access_token":"a","expires_in":3600}"""))
        assertNull(PatreonTokenInformation.generate("""{"access_token":"a","refresh_token":"r"}"""))
        assertNull(PatreonTokenInformation.generate("no json"))
        // toString's output parses back to an equal value.
        assertEquals(stored, PatreonTokenInformation.generate(stored.toString()))

        // Unrelated headers are ignored and of the two access_token headers the first, A, is used;
        // expires_in 60 puts expiry 60,000 ms ahead.
        val headers = arrayOf(BasicHeader("x", "1"), BasicHeader("access_token", "A"),
            BasicHeader("refresh_token", "R"), BasicHeader("expires_in", "60"), BasicHeader("access_token", "B"))
        val fromHeaders = PatreonTokenInformation.generate(headers)!!
        assertEquals("A", fromHeaders.accessToken)
        assertEquals("R", fromHeaders.refreshToken)
        assertTrue(Math.abs(fromHeaders.expiresDate.time - now - 60000) < 5000)
        // Without expires_in the headers give null.
        assertNull(PatreonTokenInformation.generate(headers.filter { it.name != "expires_in" }.toTypedArray()))
    }

    @Test
    fun patreonPledgeAndExpiryRules() {
        // A member carries its reward id under relationships, and answer places members in
        // included.
        fun member(reward: String, attributes: String) =
            """{"attributes":$attributes,"relationships":{"reward":{"data":{"id":"$reward"}}}}"""
        fun answer(vararg members: String) = """{"data":{},"included":[${members.joinToString(",")}]}"""
        val active = member("2251678", """{"declined_since":null}""")
        // The member with reward 2251678 and a null declined_since counts even after a member with
        // another reward; one with a declined date, or no declined_since at all, doesn't, nor does
        // an answer without included.
        assertTrue(PatreonManager.responseStringHasActivePatreonAccount(answer(member("1", "{\"declined_since\":null}"), active)))
        assertFalse(PatreonManager.responseStringHasActivePatreonAccount(answer(member("1", "{\"declined_since\":null}"))))
        assertFalse(PatreonManager.responseStringHasActivePatreonAccount(answer(member("2251678", """{"declined_since":"2026-01-01"}"""))))
        assertFalse(PatreonManager.responseStringHasActivePatreonAccount(answer(member("2251678", "{}"))))
        assertFalse(PatreonManager.responseStringHasActivePatreonAccount("""{"data":{}}"""))
        try {
            // A member without relationships throws JSONException rather than counting as
            // inactive.
            PatreonManager.responseStringHasActivePatreonAccount(answer("""{"attributes":{}}"""))
            throw AssertionError("a member without a reward throws")
        } catch (expected: JSONException) {
        }

        fun expiringIn(ms: Long) = PatreonManager.patreonTokenReadyToExpire(
            PatreonTokenInformation("a", "r", Date(System.currentTimeMillis() + ms)))
        // The window ends somewhere between 13 and 15 days before expiry, and a token already past
        // expiry is also due.
        assertTrue(expiringIn(13 * day))
        assertFalse(expiringIn(15 * day))
        assertTrue(expiringIn(-day))
    }

    @Test
    fun notificationEndpointInfoRoundTrip() {
        val info = NotificationEndpointInfo("arn:d", mutableListOf("t1", "t2"))
        // A round trip through generateJsonString gives an equal value; null input and JSON with
        // only endpoint_arn give null.
        assertEquals(info, NotificationEndpointInfo.generate(info.generateJsonString()))
        assertNull(NotificationEndpointInfo.generate(null))
        assertNull(NotificationEndpointInfo.generate("""{"endpoint_arn":"arn:d"}"""))
    }

    @Test
    fun podcastFeedDurationsAndDroppedItems() {
        val xml = javaClass.getResourceAsStream("/hosted/podcasts.xml")!!.readBytes().toString(Charsets.UTF_8)
        val podcasts = PodcastFeedDownloader.generatePodcastsFromXML(xml)
        // "45:10" and a missing enclosure drop their items; a bad number ends the parse
        assertEquals(listOf("Episode one", "Episode four"), podcasts.map { it.title })
        assertEquals(listOf(3723, 0), podcasts.map { it.duration })
        assertEquals("Arseblog Podcast", podcasts[0].artist)
        assertEquals("https://rss.acast.com/episodes/one.mp3", podcasts[0].audioURL)
        assertEquals("http://img.example/p1.jpg", podcasts[0].imageURL)
        // Text that isn't a feed gives an empty list rather than an exception.
        assertEquals(emptyList<Any>(), PodcastFeedDownloader.generatePodcastsFromXML("not a feed"))
    }

    @Test
    fun roomDaosReplacePerFeedTypeAndCreateStorageEntity() {
        // Resets the process singletons, the database instance among them, before any rows are
        // written.
        Hosted.newProcess()
        fun article(guid: String, type: String) = ArticleData("t", "i", Date(0), "a", "h", "u", guid, type)
        Hosted.onWorker {
            val dao = Hosted.db().articlesDAO()
            dao.insertAll(listOf(article("b1", "blog"), article("b2", "blog"), article("n1", "news")))
            // Same guid again: the stored row takes the new title instead of keeping the old one.
            dao.insertAll(listOf(article("b1", "blog").copy(title = "again")))
            assertEquals("again", dao.findByFeedType("blog").first { it.guid == "b1" }.title)
            // Deletes only blog rows; the news row and its Date(0) come back intact.
            dao.deleteByFeedType("blog")
            assertEquals(0, dao.findByFeedType("blog").size)
            assertEquals(listOf("n1"), dao.findByFeedType("news").map { it.guid })
            assertEquals(Date(0), dao.findByFeedType("news")[0].publishedDate)

            val db = Hosted.db()
            // A key with no entity yet gives one with null content; after update the same key
            // returns the stored text.
            val created = db.getDefaulStorageEntity("k")
            assertNull(created.content)
            created.content = "v"
            db.update(created)
            assertEquals("v", db.getDefaulStorageEntity("k").content)
        }
    }

    @Test
    fun mutableDataBuildsOnlyWhenComplete() {
        val article = MutableArticleData("", "i", Date(0), "a", "h", "u", "g", ArseblogFeedType.NEWS)
        // An empty title still counts as present, so only null stops the build, and the enum
        // becomes its string, news.
        assertEquals(ArticleData("", "i", Date(0), "a", "h", "u", "g", "news"), article.generateArticleData())
        for (i in 0 until 8) {
            // Each round nulls one field on a copy, so the original stays complete for the next
            // round.
            val missing = article.copy()
            when (i) {
                0 -> missing.title = null; 1 -> missing.imageURL = null; 2 -> missing.publishedDate = null
                3 -> missing.author = null; 4 -> missing.htmlContent = null; 5 -> missing.url = null
                6 -> missing.guid = null; else -> missing.feedType = null
            }
            assertNull("field $i", missing.generateArticleData())
        }
        val podcast = MutablePodcastData("t", Date(0), "a", "", "i", "ar", 0)
        // Empty description and zero duration count as present too.
        assertNotNull(podcast.generatePodcastData())
        for (i in 0 until 7) {
            val missing = podcast.copy()
            when (i) {
                0 -> missing.title = null; 1 -> missing.publishedDate = null; 2 -> missing.audioURL = null
                3 -> missing.description = null; 4 -> missing.imageURL = null; 5 -> missing.artist = null
                else -> missing.duration = null
            }
            assertNull("field $i", missing.generatePodcastData())
        }
    }
}
