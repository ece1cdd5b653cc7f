/*
 * Builds one HTML string for showing an article: a head with inline CSS and title, date and author
 * headings, followed by the article's own content markup. generateHTMLFromArticleData first wraps
 * YouTube iframes in a video-parent div and then prepends generateTopHTML. The styles in that
 * header depend on screen width and on whether the network is reachable. getRatingCSS is appended
 * to every style block, and ArticleFont supplies the three pixel sizes used throughout.
 */
package com.caldalia.arseblog.helper

import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.utils.LocalDateTimeUtils

class ArticleHTMLGenerator {
    companion object {
        fun generateHTMLFromArticleData(articleData: ArticleData, screenWidth: Int, isNetworkReachable: Boolean): String{
            var html = ""

            // Both replacements are plain text matches. Only iframes written with exactly these
            // attributes get the opening div, and the second replacement adds a closing div after
            // any iframe ending in that exact text, so the two strings have to stay in step for
            // the div to balance.
            html += articleData.htmlContent
                    .replace(
                            "<iframe width=\"640\" height=\"480\" src=\"https://www.youtube.com",
                            "<div class=\"video-parent\"><iframe width=\"640\" height=\"480\" src=\"https://www.youtube.com"
                    )
                    .replace(
                            "frameborder=\"0\" allowfullscreen></iframe>",
                            "frameborder=\"0\" allowfullscreen></iframe></div>"
                    )


            // The header goes in front of the content, so the headings come before the article
            // body in the string.
            html = generateTopHTML(articleData.title, LocalDateTimeUtils.generateFormattedElapsedTime(articleData.publishedDate), articleData.author, screenWidth, isNetworkReachable) + html

            return html
        }

        /**
         * Picks one of three style sets. Screens 640 or wider get 20px side padding, 110px bottom
         * padding and only the title and date. Narrower screens show author and date together in
         * one h2. When offline, narrow screens also hide iframes, images and h4 elements and turn
         * off pointer events on links.
         */
        private fun generateTopHTML(title: String, date: String, author: String?, screenWidth: Int, isNetworkReachable: Boolean): String {
            var topHTML: String

            // Integer division runs first. A 360 width gives 360/45 = 8, times 4 = 32, so the
            // video is 328 wide and 328/16*9 = 184.5 high, a 16:9 box.
            var relativeVideoWidth = screenWidth - ((screenWidth/45) * 4)
            var relativeVideoHeight = ((relativeVideoWidth).toDouble() / 16) * 9

            // Add a small amount of padding to wider screens
            if (screenWidth >= 640) {
                // A width of exactly 640 lands here, and gives 640/45 = 14, times 4 = 56, so the
                // video box is 584 by 328.5.
                topHTML = "<html><head><meta name=\"viewport\" content=\"width=device-width,user-scalable=no\" />" +
                        "<style>body {font-size:${ArticleFont.MEDIUM.fontSize}; font-family:Helvetica Neue; -webkit-user-select: none; padding:0 20px 110px 20px;} " +
                        "iframe {display:block; width:$relativeVideoWidth; height: $relativeVideoHeight;}" +
                        " .feedflare {display:none;} img{width:100%;height:auto;} .suggestions {display:none;} .wp-smiley {width: 30px; height: 30px;} " +
                        getRatingCSS() +
                        "</style></head><body><h1>$title</h1><h2>$date</h2></body></html>"
            }
            else {
                // When reachable, embedded videos keep the computed size and images are shown at
                // full width.
                if (isNetworkReachable) {
                    topHTML = "<html><head><meta name=\"viewport\" content=\"width=320\"><style>body {font-size:${ArticleFont.MEDIUM.fontSize}; " +
                            "font-family:HelveticaNeue; padding:0 10px 0px 10px;} .attachment-thumbnail wp-post-image {float:left; " +
                            "margin:0 20px 10px 0; display:block; width:125px; height:125px;} " +
                            "iframe {display:block; width:$relativeVideoWidth; height: $relativeVideoHeight;}" +
                            " .feedflare {display:none;} " +
                            "h1 {margin:10px 0 10px 0; font-size:${ArticleFont.LARGE.fontSize};} " +
                            "h2 {margin:0 0 10px 0; font-size:${ArticleFont.SMALL.fontSize}; color:#666666;} " +
                            "img{width:100%;height:auto;} .suggestions {display:none;} " +
                            ".wp-smiley {width: 20px; height: 20px;}" +
                            getRatingCSS() +
                            "</style></head><body><h1>$title</h1>" +
                            "<h2>$author | $date</h2></body></html>"
                } else {
                    // The computed video size goes unused in this branch, because iframes and
                    // images are hidden outright.
                    topHTML = "<html><head><meta name=\"viewport\" content=\"width=320\"><style>body {font-size:${ArticleFont.MEDIUM.fontSize}; " +
                            "font-family:HelveticaNeue; padding:0 10px 0px 10px;} " +
                            ".attachment-thumbnail wp-post-image {float:left; margin:0 20px 10px 0; display:block; width:125px; height:125px;} " +
                            "iframe {display:none;} " +
                            ".feedflare {display:none;} " +
                            "h1 {margin:10px 0 10px 0; font-size:${ArticleFont.LARGE.fontSize};} " +
                            "h4 {display:none;} " +
                            "a {pointer-events: none;} " +
                            "h2 {margin:0 0 10px 0; font-size:${ArticleFont.SMALL.fontSize}; color:#666666;} " +
                            "img{display:none;} " +
                            ".suggestions {display:none;} " +
                            ".wp-smiley {width: 20px; height: 20px;}" +
                            getRatingCSS()+
                            "</style></head><body><h1>$title</h1>" +
                            "<h2>$author | $date</h2></body></html>"
                }
            }
            return topHTML
        }

        private fun getRatingCSS(): String {
            // Hides several widget parts by class and id, and sets buttons invisible while still
            // taking their space. Player rating values are laid out as 75px columns with 55px
            // badge backgrounds loaded from remote images. Links are coloured red, with long words
            // broken so they wrap.
            val css = ".pitch,.star-info,.squad-icon,.hide,.cast{display:none}#pid,#sid,#cip{display:none}button{visibility:hidden}" +
                    ".player-list .player-match-stats .right .arseblog .val{width:55px;height:55px;margin:0 auto;background:url(http://news.ratings.example/wp-content/plugins/player-ratings/assets/i/rating-bg.png) no-repeat;font-size:${ArticleFont.LARGE.fontSize};color:#fff;font-weight:700}" +
                    ".player-list .player-match-stats .right .user .val{width:55px;height:55px;margin:0 auto;background:url(http://news.ratings.example/wp-content/plugins/player-ratings/assets/i/user-rating-bg.png) no-repeat;font-size:${ArticleFont.LARGE.fontSize};color:#fff;font-weight:700}" +
                    ".player-list .player-match-stats .right .user{width:75px;float:left;text-align:center}.player-list .player-match-stats .right .arseblog{width:75px;float:left;text-align:center}" +
                    ".player-list .player-match-stats .right .user .val span.num{margin-top:15px;display:inline-block}.player-list .player-match-stats .right .arseblog .val span.num{margin-top:15px;display:inline-block}.player-list{float:left;width:100%;border-bottom:1px solid #f2f2f2;padding:8px 0 3px}" +
                    ".player-list .player-match-stats{width:100%;float:left;margin-left:0;margin-right:0}" +
                    ".player-list .rating-comment,.rating-app .nav-tabs{width:100%;float:left}" +
                    ".player-list .player-match-stats .left{width:100%;margin-right:0;float:left;display:block}" +
                    ".player-list .player-match-stats .right{width:100%;margin-right:0;float:left}" +
                    ".player-list .player-match-stats .left .squad-icon{width:100px;float:left} a {color: #cc0000; overflow-wrap: break-word; word-wrap: break-word;}"

            return css
        }

        /**
         * Each size is a CSS pixel string ready to drop into a rule: LARGE for h1 and rating
         * values, MEDIUM for body text and SMALL for the narrow-screen h2 byline.
         */
        private enum class ArticleFont {
            LARGE, MEDIUM, SMALL;

            val fontSize: String
                get() {
                    return when (this) {
                        LARGE -> "21px"
                        MEDIUM -> "17px"
                        SMALL -> "15px"
                    }
                }
        }


    }
}
