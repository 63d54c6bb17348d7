// Stand-in for the AgentWeb library, which no registry here serves: the members that the app calls,
// working on a real WebView.
package com.just.agentweb

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

class DefaultWebClient {
    enum class OpenOtherPageWays { DERECT }
}

class AgentWeb(val webCreator: WebCreator) {
    class WebCreator(val webView: WebView)

    fun go(url: String?) = apply { webCreator.webView.loadUrl(url ?: "") }

    /**
     * Returns the AgentWeb itself, where the library returns a separate JsInterfaceHolder;
     * addJavaObject here calls addJavascriptInterface directly.
     */
    fun getJsInterfaceHolder() = this

    fun addJavaObject(name: String, obj: Any) = webCreator.webView.addJavascriptInterface(obj, name)

    class Builder(activity: Activity) {
        private val web = WebView(activity)
        private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        private val frame = FrameLayout(activity).apply {
            addView(web, MATCH_PARENT, MATCH_PARENT)
            addView(bar, MATCH_PARENT, 8)
        }

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply { parent.addView(frame, params) }
        fun useDefaultIndicator(color: Int) = apply { bar.progressTintList = ColorStateList.valueOf(color) }
        fun setWebViewClient(client: WebViewClient) = apply { web.webViewClient = client }

        fun setWebChromeClient(chrome: WebChromeClient) = apply {
            web.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) {
                    bar.progress = progress
                    bar.visibility = if (progress < 100) View.VISIBLE else View.GONE
                    chrome.onProgressChanged(view, progress)
                }

                override fun onReceivedTitle(view: WebView, title: String?) = chrome.onReceivedTitle(view, title)
            }
        }

        // Links to other apps are left to the given WebViewClient.
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        fun createAgentWeb() = AgentWeb(WebCreator(web))
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
