/*
 * Checks WeChatAuthModule and AndroidPayments by feeding them ExpoHost input lines, while
 * @install, @meta and @wechat play WeChat's part. registered() puts a WeChat package with its
 * OpenSDK meta-data on the phone and registers the app, and every test that needs WeChat calls it
 * first. Each assertion compares the text that run answers for one line, in the returned,
 * resolved, rejected and event forms that ExpoHost prints.
 */
package app.wechatauth

import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatAuthModuleTest : HostTest() {
  /**
   * For example, call("isSupported []") runs the line "WeChatAuthModule isSupported []".
   */
  private fun call(line: String) = run("WeChatAuthModule $line")

  private fun registered() {
    run("@install com.tencent.mm")
    // The value parses as a number, so @meta stores it with putInt rather than as text.
    run("@meta com.tencent.mm com.tencent.mm.BuildInfo.OPEN_SDK_VERSION 638067200")
    run("@meta com.tencent.mm com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME com.tencent.mm.plugin.pay.PayEntry")
    call("registerApp [\"wx0123456789abcdef\",\"\"]")
  }

  @Test
  fun queriesBeforeRegistration() {
    assertEquals("returned true", call("isSupported []"))
    assertEquals("resolved false", call("isWeChatInstalled []"))
    // Before registerApp, authorize rejects with the code not_registered.
    assertEquals("rejected not_registered: not_registered", call("authorize [\"s\"]"))
  }

  @Test
  fun registeredAppSeesWeChat() {
    registered()
    assertEquals("resolved true", call("isWeChatInstalled []"))
    assertEquals("""resolved {"installed":true,"supportsOpenApi":true,"sdkVersion":"6.8.0"}""", call("getDiagnostics []"))
  }

  @Test
  fun authorizeLeavesStatePendingOnce() {
    registered()
    // The state stays pending for a single consume: the first consume returns it and the second
    // resolves null.
    assertEquals("resolved null", call("authorize [\"state-1\"]"))
    assertEquals("resolved \"state-1\"", call("consumePendingAuthState []"))
    assertEquals("resolved null", call("consumePendingAuthState []"))
  }

  @Test
  fun weChatAnswersReachTheModuleThroughWXEntryActivity() {
    registered()
    // Each answer starts WXEntryActivity with WeChat's intent: errCode 0 yields success with the
    // code, -2 yields cancel without a code, and -4 yields error with errorCode.
    assertEquals("""event onAuthResponse {"event":"success","code":"C","state":"s"}""", run("@wechat login 0 C s"))
    assertEquals("""event onAuthResponse {"event":"cancel","state":"s"}""", run("@wechat login -2 C s"))
    assertEquals("""event onAuthResponse {"event":"error","errorCode":-4,"state":"s"}""", run("@wechat login -4 C s"))
    // After three answers only the latest one, -4, is handed out, and only once.
    assertEquals("""resolved {"event":"error","errorCode":-4,"state":"s"}""", call("consumePendingAuthResponse []"))
    assertEquals("resolved null", call("consumePendingAuthResponse []"))
    run("@wechat login 0 C s")
    assertEquals("resolved null", call("clearPendingAuthResponse []"))
    assertEquals("resolved null", call("consumePendingAuthResponse []"))
  }

  @Test
  fun paymentsSeeWeChatAndItsPayAnswer() {
    registered()
    assertEquals("resolved true", run("AndroidPayments isInstalled [\"wechat\"]"))
    assertEquals("resolved false", run("AndroidPayments isInstalled [\"bank\"]"))
    val order = """{"appid":"YOUR_WECHAT_APP_ID","partnerid":"p","prepayid":"w","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}"""
    // payWeChat prints more than one line here, and only the final resolution is checked.
    assertEquals("resolved true", run("AndroidPayments payWeChat [$order]").lines().last())
    // An order that lacks partnerid and the other fields fails a requirement, and the module
    // rejects with the exception's class in the code.
    assertEquals("rejected ERR_IllegalArgumentException: Failed requirement.", run("AndroidPayments payWeChat [{\"appid\":\"YOUR_WECHAT_APP_ID\",\"package\":\"WXPay\"}]"))
    assertEquals("event onPaymentResponse {\"code\":-2}", run("@wechat pay -2"))
    run("@uninstall com.tencent.mm")
    // Once WeChat is uninstalled, the same order resolves false.
    assertEquals("resolved false", run("AndroidPayments payWeChat [$order]").lines().last())
  }
}
