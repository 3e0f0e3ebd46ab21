/*
 * Drives AliyunOneLoginModule through host command lines and checks the text each call prints:
 * "resolved" or "rejected code: message". Lines that start with @ are host directives: "@network
 * none" takes the mobile network away, and "@authpage" lists the auth page settings as "ui Key =
 * value" lines. Most tests call initialize first, because preLogin and openAuthPage reject before
 * it.
 */
package com.bellelix.onelogin

import host.ExpoHost
import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliyunOneLoginModuleTest : HostTest() {
  /**
   * Builds "AliyunOneLoginModule fn args", where args is a JSON array and defaults to no
   * arguments.
   */
  private fun call(fn: String, args: String = "[]") = run("AliyunOneLoginModule $fn $args")
  /**
   * The style text goes through ExpoHost.json so it travels as one string argument. That lets even
   * malformed style text reach the module. The "login" argument and the numeric timeout follow it.
   */
  private fun open(style: String, timeout: String = "5000") = call("openAuthPage", "[${ExpoHost.json(style)}, \"login\", $timeout]")

  @Test
  fun isSupported() = assertEquals("returned true", call("isSupported"))

  @Test
  fun initialize() = assertEquals("""resolved {"ok":true,"code":"600000"}""", call("initialize", "[true]"))

  @Test
  fun preLoginNeedsInitializeAndMobileNetwork() {
    assertEquals("rejected not_initialized: SDK not initialized", call("preLogin", "[\"any\", 5000]"))
    call("initialize", "[true]")
    // Once initialized with a mobile network, preLogin resolves with an empty vendor.
    assertEquals("""resolved {"ok":true,"vendor":""}""", call("preLogin", "[\"any\", 5000]"))
    run("@network none")
    assertEquals("rejected prelogin_failed: mobile network unavailable", call("preLogin", "[\"any\", 5000]"))
  }

  @Test
  fun openAuthPageResolvesTokenWithStyledPage() {
    // Before initialize, opening the page rejects with the message "unavailable".
    assertEquals("rejected not_initialized: unavailable", open("{}"))
    call("initialize", "[true]")
    assertTrue(open("""{"brandColor":"#FF5500","bodyTitle":"Hi"}""")
      .matches(Regex("""resolved \{"ok":true,"event":"token","code":"600000","operator_token":"[0-9a-f]{48}"}""")))
    val page = run("@authpage")
    // The six-digit brandColor #FF5500 shows up as the opaque #FFFF5500. The page is closed again
    // once the token is in.
    assertTrue(page, "ui NumberColor = #FFFF5500" in page && "TextView \"Hi\"" in page && "auth page open: false" in page)
  }

  @Test
  fun closeAuthPageResolvesWithOrWithoutPage() {
    // Closing resolves null even when no page was ever opened.
    assertEquals("resolved null", call("closeAuthPage"))
    call("initialize", "[true]")
    open("{}")
    assertEquals("resolved null", call("closeAuthPage"))
  }

  @Test
  fun timeoutIsClampedTo1000To10000() {
    call("initialize", "[true]")
    // With module logging on, the printed output of each open is expected to carry "timeout=N ".
    run("@log AliyunOneLogin")
    // 0 falls back to 5000. 300 is raised to 1000 and 20000 is lowered to 10000. 2500.9 is cut to
    // 2500.
    for ((given, used) in listOf("0" to 5000, "300" to 1000, "20000" to 10000, "2500.9" to 2500)) {
      assertTrue(open("{}", given).contains("timeout=$used "))
    }
  }

  @Test
  fun styleParsingFallsBackPerKey() {
    call("initialize", "[true]")
    // Each key falls back on its own. "F7F7F7" without # is accepted, and "bad" gives the default
    // #FF6B7280. An empty privacySuffix stays empty, but an empty privacyPrefix takes the default
    // text. Setting showAppAgreementsOnAuthPage to false leaves out AppPrivacyOne.
    open("""{"backgroundColor":"F7F7F7","switchButtonColor":"bad","sheetCornerRadius":16,"privacySuffix":"","privacyPrefix":"","showAppAgreementsOnAuthPage":false}""")
    var page = run("@authpage")
    for (line in listOf(
      "PageBackgroundDrawable = GradientDrawable(#FFF7F7F7, radii=[13.0, 13.0, 13.0, 13.0, 0.0, 0.0, 0.0, 0.0])",
      "SwitchAccTextColor = #FF6B7280", "PrivacyEnd = \"\"", "PrivacyBefore = \"我已阅读并同意\"", "PrivacyOperatorIndex = 0",
    )) assertTrue(line, "ui $line" in page)
    assertFalse("AppPrivacyOne" in page)
    // Style text that does not parse makes every key fall back. The button's inactive state is the
    // brand color at alpha 0x80.
    open("{\"brandColor\":")
    page = run("@authpage")
    for (line in listOf(
      "NumberColor = #FF01855D", "LogBtnText = \"本机手机号一键登录\"", "PrivacyOperatorIndex = 2",
      "LogBtnBgStateListDrawable = StateListDrawable([activated] GradientDrawable(#FF01855D, radii=22.0), [] GradientDrawable(#8001855D, radii=22.0))",
    )) assertTrue(line, "ui $line" in page)
  }

  @Test
  fun failedTokenResolvesWithSdkCode() {
    call("initialize", "[true]")
    run("@network none")
    // A failed token still resolves, with ok false and the SDK's code and message.
    assertEquals("""resolved {"ok":false,"code":"600008","message":"mobile network unavailable"}""", open("{}"))
  }
}
