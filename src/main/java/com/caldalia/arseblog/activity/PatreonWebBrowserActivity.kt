package com.caldalia.arseblog.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.caldalia.arseblog.helper.PatreonManager
import com.caldalia.arseblog.model.PatreonTokenInformation
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.SyncHttpClient
import cz.msebera.android.httpclient.Header

/**
 * Opens the "web_url" extra, or Patreon's login page without it. A navigation to the redirect URI
 * is not loaded by the page: it is fetched here, and the token in its response headers is stored.
 */
class PatreonWebBrowserActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("web_url")
            ?: "https://www.patreon.com/oauth2/authorize?response_type=code&redirect_uri=${Uri.encode(PatreonManager.redirectUri)}"

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith(PatreonManager.redirectUri)) {
                    return false
                }
                fetchTokenInformation(url)
                return true
            }
        }
        webView.loadUrl(url)
        setContentView(webView)
    }

    // SyncHttpClient blocks and Room refuses the main thread, so both run on a worker thread.
    private fun fetchTokenInformation(url: String) {
        Thread {
            SyncHttpClient().get(null, url, null, "application/json", object : AsyncHttpResponseHandler(true) { override fun onStart() {}
                override fun onSuccess(statusCode: Int, headers: Array<out Header>, response: ByteArray?) {
                    val tokenInformation = PatreonTokenInformation.generate(headers) ?: return
                    PatreonManager.updatePatreonTokenInformationInDatabase(applicationContext, tokenInformation)
                    PatreonManager.refreshStatus(applicationContext)
                    runOnUiThread {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: ByteArray?, e: Throwable?) {}
                override fun onRetry(retryNo: Int) {}
            })
        }.start()
    }
}
