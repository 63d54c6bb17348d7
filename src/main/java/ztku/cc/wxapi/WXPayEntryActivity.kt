/*
 * Receives WeChat's reply through the SDK, records in the static flag whether a payment went
 * through, then closes. An intent the SDK cannot handle closes the activity at once.
 */
package ztku.cc.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat opens this with the pay result; [flag] tells the browser that the pay succeeded. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // ERR_OK sets flag true, and any other code, such as -1, sets it false. Other response
        // types leave it unchanged.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) flag = resp.errCode == BaseResp.ErrCode.ERR_OK
        finish()
    }

    companion object {
        @JvmField
        var flag = false
    }
}
