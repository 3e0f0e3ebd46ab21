/*
 * Example: the WeChat app's part (a host program, outside this app). It answers a login or a
 * payment as WeChat does: the response's bundle, sent with the OpenSDK's own MMessageActV2 from
 * WeChat's package (so its checksum and token are the ones IWXAPI.handleIntent checks), to the
 * app's wxapi activity, which Robolectric then starts with that intent.
 */
package host

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.os.Bundle
import com.dorrinor.bellelix.wxapi.WXEntryActivity
import com.dorrinor.bellelix.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChatApp {
  /** `login ERRCODE [CODE [STATE]]` or `pay ERRCODE`: WeChat's answer to the app's request. */
  fun answer(app: Application, args: List<String>) {
    val (resp, activity) = when (args[0]) {
      "login" -> SendAuth.Resp().apply { code = args.getOrNull(2); state = args.getOrNull(3) } to WXEntryActivity::class.java
      "pay" -> PayResp() to WXPayEntryActivity::class.java
      else -> throw IllegalArgumentException("no answer ${args[0]}")
    }
    resp.errCode = args[1].toInt()
    send(app, resp, activity)
  }

  private fun send(app: Application, resp: BaseResp, activity: Class<out Activity>) {
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = "com.tencent.mm"
    }
    val sent = MMessageActV2.send(
      wechat,
      MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        targetClassName = activity.name
        content = "weixin://sendresp?appid=" + app.packageName
        bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
      },
    )
    check(sent) { "MMessageActV2.send failed" }
    Robolectric.buildActivity(activity, shadowOf(app).nextStartedActivity).setup()
  }
}
