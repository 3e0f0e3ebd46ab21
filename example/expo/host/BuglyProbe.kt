/*
 * Example: the `@bugly [KEY...]` directive of ExpoHost. It lets the Bugly SDK's own background
 * work settle (until its log has been quiet for half a second, at most 10 s), then prints what the
 * SDK itself answers through its getters: user id, channel, version, scene tag and, for each KEY,
 * the user data under that key. It keeps no copy of what the module sent.
 */
package host

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import org.robolectric.shadows.ShadowLog

object BuglyProbe {
  fun describe(context: Context, keys: List<String>): String {
    val deadline = System.currentTimeMillis() + 10_000
    var seen = -1
    while (ShadowLog.getLogs().size != seen && System.currentTimeMillis() < deadline) {
      seen = ShadowLog.getLogs().size
      Thread.sleep(500)
    }
    val data = keys.joinToString("") { key ->
      val value = CrashReport.getUserData(context, key)
      " userData[$key]=${ExpoHost.json(value)}" + (value?.let { " (${it.length} chars)" } ?: "")
    }
    return "bugly userId=${ExpoHost.json(CrashReport.getUserId())} channel=${ExpoHost.json(CrashReport.getAppChannel())}" +
      " version=${ExpoHost.json(CrashReport.getAppVer())} sceneTag=${CrashReport.getUserSceneTagId(context)}$data"
  }
}
