package ztku.cc.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.mao.cat.R
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.net.URLDecoder
import java.util.regex.Pattern
import ztku.cc.MainActivity
import ztku.cc.PayUrls
import ztku.cc.databinding.ActivityBrowserBinding
import ztku.cc.wxapi.WXPayEntryActivity
import kotlinx.coroutines.launch

class BrowserActivity : AppCompatActivity() {
    /**
     * Minimum gap in milliseconds between clicks that isNotFastClick accepts.
     */
    private val debounceInterval: Long = 1000
    var paymoney: String = "0"
    /**
     * Last URL reported by onPageFinished.
     */
    var pageFinishedUrl: String = ""
    private var url: String? = null
    var isWxPay: Boolean = false
    /**
     * onResume runs its payment-success branches only while this is non-null.
     */
    var wxApi: IWXAPI? = null
    lateinit var webView: WebView
    private var agentWeb: AgentWeb? = null
    private var lastClickTime: Long = 0
    lateinit var binding: ActivityBrowserBinding

    /**
     * Uses elapsedRealtime so changes to the wall clock cannot affect the check. It records the
     * time only when it returns true. With the last click at 5000, a call at 5800 returns false
     * and leaves lastClickTime at 5000, and a call at 6001 returns true. A call exactly 1000 ms
     * later is rejected because the comparison is strict.
     */
    private fun isNotFastClick(): Boolean {
        val currentClickTime = SystemClock.elapsedRealtime()
        if (currentClickTime - lastClickTime > debounceInterval) {
            lastClickTime = currentClickTime
            return true
        }
        return false
    }


    
    /**
     * Casts to the androidx AlertDialog, so it suits dialogs built by MaterialAlertDialogBuilder.
     * The decor view starts at half size and fully transparent, then animates to full size and
     * opacity over 250 ms. It returns without animating if the window is null.
     */
    private fun animateDialog(dialog: DialogInterface) {
        val window = (dialog as AlertDialog).window
        val decorView = window?.decorView ?: return
        decorView.scaleX = 0.5f
        decorView.scaleY = 0.5f
        decorView.alpha = 0f
        decorView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(250)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    inner class MyJavaScriptInterface {
        @JavascriptInterface
        fun callPayWx(price: String?, type: String?) {
            // A null price or type ends the call without paying. "wxwallpaper" sets isPayVipType
            // to 1 and "wxvip" sets it to 0. Any other type keeps the previous value, but payment
            // still proceeds.
            price ?: return
            type ?: return
            if (type == "wxwallpaper") {
                isPayVipType = 1
            } else if (type == "wxvip") {
                isPayVipType = 0
            }
            // The type is stored before the debounce check, so a fast second tap that is rejected
            // can still change isPayVipType.
            if (isNotFastClick()) {
                openWxPay(price)
            }
        }

        @JavascriptInterface
        fun showPagesImgInfo(width: Int, height: Int, url: String) {
            // Do nothing.
        }
    }

    /**
     * Multiplies by 100 and truncates toward zero, so "1.5" gives 150 and any digits after the
     * second decimal place are dropped. A non-numeric string throws NumberFormatException.
     */
    fun yuanToFen(amountStr: String): Int {
        val amount = amountStr.toDouble()
        // 1. 将金额乘以100
        val amountInCents = amount * 100

        // 2. 将结果截断转换为Int类型
        return amountInCents.toInt()
    }

    /**
     * Runs startWxPay in lifecycleScope, so the coroutine is cancelled when the activity is
     * destroyed.
     */
    private fun openWxPay(money: String) {
        lifecycleScope.launch {
            startWxPay(money, this@BrowserActivity)
        }
    }

    companion object {
        @JvmField
        var isPayVipType: Int = 0
    }


    /**
     * Both branches do the same work and differ only in the preference key they check, "vipPay" or
     * "vipPayWallpaper". Each branch also needs a non-null wxApi and a true
     * WXPayEntryActivity.flag. The first matching key wins, so success handling runs at most once
     * per resume.
     */
    public override fun onResume() {
        super.onResume()
        if (wxApi != null && WXPayEntryActivity.flag && MainActivity.prefs(this).getBoolean("vipPay", false)) {
            MainActivity.prefs(this).edit().putBoolean("isShowGuide", true).apply()
            paySuccess()
            webView.loadUrl(PayUrls.returnUrl)
        } else if (wxApi != null && WXPayEntryActivity.flag && MainActivity.prefs(this).getBoolean(
                "vipPayWallpaper",
                false
            )
        ) {
            MainActivity.prefs(this).edit().putBoolean("isShowGuide", true).apply()
            paySuccess()
            webView.loadUrl(PayUrls.returnUrl)
        }

        // Runs on every resume, whether or not a payment was handled.
        initUser()

    }
    private fun initUser() {
        lifecycleScope.launch {
            loadUser(this@BrowserActivity)
        }
    }
    /**
     * agentWeb must exist before webView is read from its webCreator, and onCreateOptionsMenu
     * relies on url being set here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        title = intent.getStringExtra("title") ?: ""
        binding.toolbar.setNavigationOnClickListener { onBackClicked(it) }
        // A missing extra becomes an empty string, so url is never null after onCreate.
        url = intent.getStringExtra("url") ?: ""
        // go(url) starts loading before the settings below are applied to the WebView.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(binding.linear, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)).useDefaultIndicator(
                ContextCompat.getColor(this, R.color.md_theme_tertiary)
            )
            .setWebChromeClient(ChromeClient(this)).setWebViewClient(ViewClient(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DERECT).createAgentWeb()
            .go(url)
        webView = agentWeb!!.webCreator.webView
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        webSettings.useWideViewPort = true //将图片调整到适合viewwebview的大小
        webSettings.userAgentString = WebSettings.getDefaultUserAgent(this)
        webView.setDownloadListener(DownloadListener(this))

        // Exposes MyJavaScriptInterface to page scripts as window.android.
        agentWeb!!.getJsInterfaceHolder()
            .addJavaObject("android", MyJavaScriptInterface())
    }

    /**
     * Decodes the whole URL first, then takes the first money= value up to the next &. For
     * example, "a?x=1&money=9.90&y=2" yields "9.90". Because decoding happens first, an encoded
     * %26 inside the value becomes & and ends the match. With no match it returns "0".
     */
    fun getMoney(url: String): String {
        // URL解码
        val decodedURL = URLDecoder.decode(url, "UTF-8")

        // 创建正则表达式模式，匹配Money参数
        val pattern: Pattern = Pattern.compile("money=([^&]+)")
        val matcher = pattern.matcher(decodedURL)

        if (matcher.find()) {
            val moneyValue = matcher.group(1)
            println("Money参数的值是：${moneyValue}")
            return moneyValue!!
        } else {
            println("URL中未找到Money参数")
            return "0"
        }
    }

    /**
     * Records an EVENT_PAY analytics event with the price and shows a toast. Only when
     * MainActivity.hasTask() is true does it build a non-cancelable dialog from taskSuccess.
     */
    fun paySuccess() {
        val price = paymoney.toDouble()
        AnalyticsHub.instance.tracker.track(AnalyticsEvent("EVENT_PAY").apply {
            value = price
        })
        Toast.makeText(this, "恭喜你解锁成功!", Toast.LENGTH_SHORT).show()
        if (MainActivity.hasTask()) {
            val info = MainActivity.instance().taskSuccess
            val dialog = MaterialAlertDialogBuilder(this)
            dialog.setTitle(info.title)
            dialog.setMessage(info.content)
            dialog.setCancelable(false)
            // If event contains "group", eventContent is formatted into qqapi_qun. Otherwise, if
            // event contains "qq", it is formatted into qqapi_qq. In any other case eventContent
            // is opened directly as a URI. The button then dismisses the dialog and finishes the
            // activity.
            dialog.setPositiveButton("确定") { d, _ ->
                if (info.event.contains("group")) {
                    val url = String.format(getString(R.string.qqapi_qun), info.eventContent)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } else if (info.event.contains("qq")) {
                    val url = String.format(getString(R.string.qqapi_qq), info.eventContent)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.eventContent))
                    startActivity(intent)
                }
                d.dismiss()
                finish()
            }
            val taskDialog = dialog.create()
            taskDialog.setOnShowListener { animateDialog(it) }
            // The dialog is shown only when info.show reads as "true", ignoring case. Otherwise it
            // is created but never shown, and the activity stays open.
            if (info.show.toBoolean()) {
                taskDialog.show()
            }
        }
    }



    private fun onBackClicked(view: View?) {
        onBackPressed()
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu appears only when url contains neither "uid=" nor "ztkxy".
        if (url != null && !url!!.contains("uid=") && !url!!.contains("ztkxy")) {
            menuInflater.inflate(R.menu.menu_browser, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Copy and open use webView.url, which is the page now loaded rather than the starting
        // url. A null value becomes the string "null".
        if (id == R.id.refresh) {
            webView.reload()
        } else if (id == R.id.copyurl) {
            val data = webView.url.toString()
            CopyHelper.copy(this, data)
        } else if (id == R.id.openweb) {
            val url = webView.url.toString()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Takes the text after "filename=" up to the next ";" or the end of the string, then strips
     * one pair of surrounding double quotes. For example, attachment; filename="a.apk" gives
     * a.apk. Null, empty or filename-less headers give "".
     */
    private fun extractFileName(contentDisposition: String?): String {
        if (contentDisposition != null) {
            if (contentDisposition.isNotEmpty()) {
                val startIndex = contentDisposition.indexOf("filename=")
                if (startIndex != -1) {
                    val endIndex = contentDisposition.indexOf(";", startIndex)
                    val fileName = if (endIndex == -1) {
                        contentDisposition.substring(startIndex + "filename=".length)
                    } else {
                        contentDisposition.substring(startIndex + "filename=".length, endIndex)
                    }
                    return if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
                        fileName.substring(1, fileName.length - 1)
                    } else {
                        fileName
                    }
                }
            }
        }
        return ""
    }

    inner class FileDownloadClickListener(
        private val url: String,
        private val fileName: String
    ) : DialogInterface.OnClickListener {
        /**
         * Without the storage permission it only requests it, and no download starts on this tap.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            val fileSaver = FileSaver()
            // 检查权限
            if (!hasManageStorage(this@BrowserActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                // 如果没有权限，请求权限
                requestManageStorage(this@BrowserActivity)
            } else {
                // 如果已有权限，直接执行下载操作
                StoragePermissions.startDownload(this@BrowserActivity)
                // The download coroutine starts only after StoragePermissions.startDownload has
                // been called.
                lifecycleScope.launch {
                    downloadFile(this@BrowserActivity, url, fileName, fileSaver)
                }
            }
        }
    }

    inner class DownloadListener internal constructor(private val activity: BrowserActivity) :
        android.webkit.DownloadListener {


        override fun onDownloadStart(
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            // The name from the header is URL-decoded. If the name is empty and the mimetype is
            // the APK type, a timestamp name such as 1700000000000.apk is used. Other unnamed
            // types open in an external app instead. A null mimetype lets the empty name through
            // to the dialog.
            var fileName = URLDecoder.decode(extractFileName(contentDisposition), "UTF-8")
            if (fileName.isEmpty() && mimetype != null) {
                if (mimetype == "application/vnd.android.package-archive") {
                    fileName = System.currentTimeMillis().toString() + ".apk"
                } else {
                    // 无文件名的非安装包交给外部应用打开
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return
                }
            }
            // Shows the raw URL and offers only a download button.
            val dialog = MaterialAlertDialogBuilder(activity).setTitle("下载").setMessage(url)
                .setPositiveButton(
                    "下载文件", FileDownloadClickListener(url, fileName)
                )
            dialog.show()
        }


    }

    /**
     * Only forwards onReceivedTitle to the superclass, so the toolbar keeps the title from the
     * "title" extra.
     */
    inner class ChromeClient(private val context: BrowserActivity) : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
        }
    }

    inner class ViewClient internal constructor(private val activity: BrowserActivity) :
        WebViewClient() {

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.contains("return_url.php")) {
                activity.payState(url)
                view.loadUrl(url)
                activity.paySuccess()
                return true

            } else if (url.startsWith("weixin://wap/pay?prepayid")) {
                val uri = url.toUri()
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                return true
            } else if (url.startsWith("weixin://")) {
                val uri = url.toUri()
                val intent = Intent(Intent.ACTION_VIEW, uri)
                view.context.startActivity(intent)
                return true
            }
            // Returning false lets the WebView load every other URL itself.
            return false
        }


        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Records the finished URL, then checks whether it is a payment return page.
            activity.pageFinishedUrl = url

            activity.payState(url)

        }
    }

    /**
     * Ignores null or empty URLs and any URL without return_url.php. Matching URLs start
     * handlePayReturn in lifecycleScope.
     */
    fun payState(url: String?) {
        if (!url.isNullOrEmpty()) {
            if (url.contains("return_url.php")) {
                lifecycleScope.launch {
                    handlePayReturn(url, this@BrowserActivity)
                }
            }

        }
    }

}
