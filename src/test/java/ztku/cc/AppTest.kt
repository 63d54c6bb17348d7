/*
 * Runs the app under Robolectric against the local backend server. Activities are built by hand,
 * the main looper is idled to deliver posted work, and started intents, toasts, dialogs and logs
 * are read back from shadows. Backend and WXPayEntryActivity.flag are static state shared by all
 * tests, so tests that change them reset them.
 */
package ztku.cc

import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.Looper.getMainLooper
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.mao.cat.R
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import java.net.URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import stubs.Backend
import ztku.cc.ui.activity.BrowserActivity
import ztku.cc.wxapi.WXPayEntryActivity

@RunWith(RobolectricTestRunner::class)
class AppTest {
    init {
        // Runs before each test. The first read of Backend.url starts the server, so every PayUrls
        // address points at it.
        PayUrls.base = Backend.url
    }

    private fun browser(url: String = PayUrls.home) =
        Robolectric.buildActivity(BrowserActivity::class.java, Intent().putExtra("url", url).putExtra("title", "T")).setup()

    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of 50 ms, about five seconds. The looper is idled each round so that
        // work the IO coroutines post back to the main thread can run.
        repeat(100) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail()
    }

    private fun started(): Intent {
        // Robolectric only records started activities. Idling first lets queued startActivity
        // calls land before the next one is popped.
        shadowOf(getMainLooper()).idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /**
     * Positive button of the most recent dialog, which must be an AlertDialog or the cast fails.
     */
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

    /** Also the README's run: starts the app as Android would and prints what the screen shows. */
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The intent that MainActivity sent is used to build the browser it would have opened.
        val b = Robolectric.buildActivity(BrowserActivity::class.java, started()).setup().get()
        println("title: ${b.title}\npage: ${b.webView.url}\nmenu: ${b.binding.toolbar.menu.children.map { it.title }.toList()}")
        assertEquals("猫", b.binding.toolbar.title)
        assertEquals(PayUrls.home, b.webView.url)
    }

    @Test
    fun browseAndMenu() {
        val b = browser().get()
        val web = b.webView
        assertEquals("T", b.binding.toolbar.title)
        // The WebView sits in the frame that AgentWeb added to the linear container.
        assertSame(b.binding.linear, web.parent.parent)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(3, b.binding.toolbar.menu.size())
        b.onOptionsItemSelected(RoboMenuItem(R.id.refresh))
        assertEquals(1, shadowOf(web).reloadInvocations)
        b.onOptionsItemSelected(RoboMenuItem(R.id.copyurl))
        assertEquals(PayUrls.home, b.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        b.onOptionsItemSelected(RoboMenuItem(R.id.openweb))
        assertEquals(PayUrls.home, started().dataString)
        b.binding.toolbar.children.first { it is ImageButton }.performClick()
        assertTrue(b.isFinishing)
        // A uid query or the ztkxy path leaves the toolbar without menu items.
        assertEquals(0, browser("${PayUrls.home}?uid=1").get().binding.toolbar.menu.size())
        assertEquals(0, browser("${PayUrls.home}ztkxy").get().binding.toolbar.menu.size())
    }

    @Test
    fun wxPay() {
        val c = browser()
        val b = c.get()
        val web = b.webView
        val prefs = MainActivity.prefs(b)
        val js = shadowOf(web).getJavascriptInterface("android") as BrowserActivity.MyJavaScriptInterface
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // Backend is one object for the whole run, so orders from other tests are dropped first.
        Backend.orders.clear()
        js.callPayWx("6.00", "wxwallpaper")
        js.callPayWx("6.00", "wxvip")
        waitFor { b.wxApi != null }
        // Only the first of two quick calls reaches the backend, as wallpaper, with 6.00 sent as
        // 600.
        assertEquals(listOf("money=600&type=wxwallpaper"), Backend.orders)
        val wx = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // A failed pay result sets the flag false, so resuming shows no guide.
        wx.onResp(PayResp().apply { errCode = -1 })
        c.pause().resume()
        assertFalse(prefs.contains("isShowGuide"))
        // A default PayResp has errCode 0, which is ERR_OK, so the next resume unlocks, shows the
        // toast and loads the return page.
        wx.onResp(PayResp())
        c.pause().resume()
        assertTrue(prefs.getBoolean("isShowGuide", false))
        assertEquals("恭喜你解锁成功!", ShadowToast.getTextOfLatestToast())
        assertEquals(PayUrls.returnUrl, web.url)
        shadowOf(web).webViewClient.onPageFinished(web, PayUrls.returnUrl)
        waitFor { !prefs.contains("vipPayWallpaper") }
        ShadowToast.reset()
        // With the pending flag gone, another resume shows no toast.
        c.pause().resume()
        assertNull(ShadowToast.getTextOfLatestToast())
        // flag is static, so it is reset for later tests.
        WXPayEntryActivity.flag = false
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "weixin://dl/business")
        assertEquals("weixin", started().scheme)
    }

    @Test
    fun payReturnAndUser() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((event, scheme) in listOf("group" to "mqqapi", "qq" to "mqqwpa", "url" to "http", "" to null)) {
            // Each pass swaps the task of the kept MainActivity. show is "true" when a dialog is
            // expected, and the pass with the empty event expects none.
            MainActivity.instance().taskSuccess = MainActivity.Task("t", "c", event, "http://1", (scheme != null).toString())
            val b = browser().get()
            ShadowDialog.reset()
            // Loading the return URL with money=6.00 sets paymoney, logs the pay event with its
            // value as a double and shows the unlock toast.
            shadowOf(b.webView).webViewClient.shouldOverrideUrlLoading(b.webView, "${PayUrls.returnUrl}?money=6.00")
            assertEquals("6.00", b.paymoney)
            assertEquals("EVENT_PAY 6.0", ShadowLog.getLogsForTag("Analytics").last().msg)
            assertEquals("恭喜你解锁成功!", ShadowToast.getTextOfLatestToast())
            if (scheme == null) {
                assertNull(ShadowDialog.getLatestDialog())
            } else {
                ok().performClick()
                assertEquals(scheme, started().scheme)
                assertTrue(b.isFinishing)
            }
        }
        for (paid in listOf(false, true)) {
            Backend.paid = paid
            val b = browser().get()
            // The default passed is the opposite of the expected value, so the wait ends only once
            // loadUser has written vip.
            waitFor { MainActivity.prefs(b).getBoolean("vip", !paid) == paid }
        }
        Backend.paid = false
    }

    @Test
    fun download() {
        val b = browser().get()
        val listener = shadowOf(b.webView).downloadListener
        val url = "${PayUrls.base}/a.txt"
        // Gives Robolectric an external storage root, so the public Downloads folder resolves to a
        // writable place.
        ShadowEnvironment.addExternalDir("sdcard")
        // The saved name is the percent-decoded filename from the content disposition.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a b.txt")
        // The app op set here is what isExternalStorageManager reads. Each call then starts a
        // download and confirms the dialog.
        val storage = { mode: Int ->
            shadowOf(b.getSystemService(AppOpsManager::class.java)).setMode("android:manage_external_storage", b.applicationInfo.uid, b.packageName, mode)
            listener.onDownloadStart(url, null, "attachment; filename=\"a%20b.txt\"", "text/plain", 0)
            ok().performClick()
        }
        storage(AppOpsManager.MODE_ERRORED)
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", started().action)
        assertFalse(file.exists())
        storage(AppOpsManager.MODE_ALLOWED)
        waitFor { file.exists() }
        assertArrayEquals(URL(url).readBytes(), file.readBytes())
        // With no content disposition, the package-archive type must still produce a file ending
        // in .apk.
        listener.onDownloadStart(url, null, null, "application/vnd.android.package-archive", 0)
        ok().performClick()
        waitFor { file.parentFile!!.list()!!.any { it.endsWith(".apk") } }
        // A text/html download is opened as a link rather than saved, and no dialog stays shown.
        listener.onDownloadStart(url, null, null, "text/html", 0)
        assertEquals(url, started().dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
