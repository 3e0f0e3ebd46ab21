/*
 * Checks that BellelixBuglyModule passes its calls on to the Bugly SDK. Each test calls the module
 * through input lines, then reads back the SDK's own getters or the lines in Robolectric's log.
 * Tests that need a live module first call initialized(true), which starts the SDK and sets the
 * module's flag. The SDK's own messages are read under the CrashReport tag, and the module's under
 * diagnostic.
 */
package com.bellelix.bugly

import com.tencent.bugly.crashreport.CrashReport
import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/*
 * `mvn -B test` builds with no app id, so `initialize` can only reject, and it is the only writer
 * of the module's `initialized` flag. For the other jobs the test starts the real SDK itself (as
 * `initialize` does, with an id of its own) and sets the flag by reflection.
 */
@RunWith(RobolectricTestRunner::class)
class BellelixBuglyModuleTest : HostTest() {
  private fun call(fn: String) = run("BellelixBuglyModule $fn")
  private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  /**
   * The SDK is started before the flag is set, so the module never sees the flag on while the SDK
   * is down; setBoolean with a null receiver works only because initialized is a static field.
   */
  private fun initialized(on: Boolean) {
    if (on) CrashReport.initCrashReport(host.app, "0123456789", true, CrashReport.UserStrategy(host.app))
    BellelixBuglyModule::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, on)
  }

  @Test fun isSupported() = assertEquals("returned true", call("isSupported []"))

  @Test fun initializeWithoutAppIdRejects() {
    initialized(false)
    assertEquals("rejected missing_app_id: missing_app_id: BuildConfig.BUGLY_APP_ID not injected", call("initialize [\"c\",\"1.0.0\",true]"))
    assertEquals("returned false", call("isInitialized []"))
  }

  @Test fun setUserId() {
    initialized(true)
    call("setUserId [\"u-1\"]")
    assertEquals("u-1", CrashReport.getUserId())
  }

  @Test fun putUserDataCutsTheValueBeforeTheSdk() {
    initialized(true)
    call("putUserData [\"k\",\"${"v".repeat(250)}\"]")
    // 250 characters go in and 200 come back, and the SDK logs no over-limit warning, so the value
    // is cut before it reaches the SDK.
    assertEquals("v".repeat(200), CrashReport.getUserData(host.app, "k"))
    assertEquals(listOf<String>(), logs("CrashReport").filter { "over limit" in it })
  }

  @Test fun setUserSceneTag() {
    initialized(true)
    call("setUserSceneTag [7]")
    assertEquals(7, CrashReport.getUserSceneTagId(host.app))
  }

  @Test fun postExceptionPostsWithGoodOrMalformedExtraJson() {
    initialized(true)
    call("postException [4,\"TypeError\",\"msg\",\"stack\",\"{\\\"screen\\\":\\\"home\\\"}\"]")
    call("postException [4,\"TypeError\",\"msg\",\"stack\",\"{\\\"screen\\\":\"]")
    // The reports reach the log asynchronously, so this waits up to 100 × 100 ms for both of them;
    // the good and the malformed extra JSON give the same message.
    repeat(100) { if (logs("CrashReport").count { it == "TypeError\nmsg\nstack" } < 2) Thread.sleep(100) }
    assertEquals(2, logs("CrashReport").count { it == "TypeError\nmsg\nstack" })
  }

  @Test fun appendLog() {
    initialized(true)
    call("appendLog [\"a line\\n\\n  second \"]")
    // Lines are split, trimmed and emptied of blanks: "a line\n\n  second " becomes ["a line",
    // "second"].
    assertEquals(listOf("a line", "second"), logs("diagnostic"))
  }

  @Test fun testNativeCrashMeetsNoNativeLibrary() {
    initialized(true)
    call("testNativeCrash []")
    assertEquals(listOf("buglylog-canary native-crash"), logs("diagnostic"))
    // The test runs without the SDK's native library, so the SDK logs that its .so file was not
    // loaded.
    assertEquals(true, "[Native] Bugly SO file has not been load." in logs("CrashReport"))
  }

  @Test fun callsBeforeInitializeDoNothing() {
    // The SDK is started first and only the flag is turned off, so any change seen below would
    // come from the module ignoring its flag.
    initialized(true)
    initialized(false)
    for (fn in listOf("setUserId [\"u-2\"]", "putUserData [\"k2\",\"v\"]", "setUserSceneTag [9]", "appendLog [\"x\"]")) call(fn)
    assertNotEquals("u-2", CrashReport.getUserId())
    assertNull(CrashReport.getUserData(host.app, "k2"))
    assertNotEquals(9, CrashReport.getUserSceneTagId(host.app))
    assertEquals(listOf<String>(), logs("diagnostic"))
  }
}
