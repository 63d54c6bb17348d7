/*
 * Drives WeChat payment against the backend. startWxPay marks a pending purchase in the user
 * preferences, fetches an order and sends it to WeChat. handlePayReturn reads the amount from the
 * return URL, clears both pending marks and refreshes the VIP flag through loadUser. Network reads
 * run on the IO pool and yield null on any failure, which ends the call quietly.
 */
package ztku.cc.ui.activity

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ztku.cc.MainActivity
import ztku.cc.PayUrls

/** The backend's answer at [url], read off the main thread; null if it cannot be had. */
private suspend fun fetchJson(url: String) = withContext(Dispatchers.IO) { runCatching { JSONObject(URL(url).readText()) }.getOrNull() }

/** Records the purchase, asks the backend for a WeChat order and sends it to WeChat. */
suspend fun startWxPay(money: String, activity: BrowserActivity) {
    // An isPayVipType of 1 means wallpaper: pending flag vipPayWallpaper and order type
    // wxwallpaper. Any other value uses vipPay and wxvip.
    val (pending, type) = if (BrowserActivity.isPayVipType == 1) "vipPayWallpaper" to "wxwallpaper" else "vipPay" to "wxvip"
    activity.paymoney = money
    activity.isWxPay = true
    MainActivity.prefs(activity).edit().putBoolean(pending, true).apply()
    // For 6.00 the query carries money=600. The pending flag set above stays set when this fetch
    // fails.
    val order = fetchJson("${PayUrls.order}?money=${activity.yuanToFen(money)}&type=$type") ?: return
    val req = PayReq().apply {
        appId = order.getString("appid")
        partnerId = order.getString("partnerid")
        prepayId = order.getString("prepayid")
        packageValue = order.getString("package")
        nonceStr = order.getString("noncestr")
        timeStamp = order.getString("timestamp")
        sign = order.getString("sign")
    }
    activity.wxApi = WXAPIFactory.createWXAPI(activity, req.appId).apply {
        registerApp(req.appId)
        sendReq(req)
    }
}

suspend fun handlePayReturn(url: String, activity: BrowserActivity) {
    activity.paymoney = activity.getMoney(url)
    MainActivity.prefs(activity).edit().remove("vipPay").remove("vipPayWallpaper").apply()
    loadUser(activity)
}

suspend fun loadUser(activity: BrowserActivity) {
    val user = fetchJson(PayUrls.user) ?: return
    MainActivity.prefs(activity).edit().putBoolean("vip", user.getBoolean("vip")).apply()
}
