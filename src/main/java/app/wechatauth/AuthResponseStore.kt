/*
 * Persists one pending auth result as a single delimited string and, when a module instance
 * exists, also emits it as onAuthResponse. parse rebuilds the same map from that string. Each
 * store overwrites the previous pending response.
 */
package app.wechatauth

import android.content.Context

class AuthResponseStore {
  companion object {
    fun parse(store: AuthResponseStore, raw: String): Map<String, Any> = store.parseResponse(raw)
  }

  // Stored as "errCode\u0001code\u0001state".
  fun store(context: Context, errCode: Int, code: String, state: String) {
    val encoded = listOf(errCode.toString(), code, state).joinToString("\u0001")
    context
      .getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      .edit()
      .putString("pending_response", encoded)
      .apply()

    // The event goes out only if an instance exists; the persisted copy still covers the case
    // where none does.
    WeChatAuthModule.getInstance()?.sendEvent("onAuthResponse", buildResult(errCode, code, state))
  }

  fun readAppId(context: Context): String? =
    context
      .getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      .getString("app_id", null)

  private fun parseResponse(raw: String): Map<String, Any> {
    val parts = raw.split("\u0001", limit = 3)
    // A missing or non-numeric first field becomes -1, which buildResult maps to an error event.
    val errCode = parts.getOrNull(0)?.toIntOrNull() ?: -1
    val code = parts.getOrNull(1).orEmpty()
    val state = parts.getOrNull(2).orEmpty()
    return buildResult(errCode, code, state)
  }

  // 0 means success, -2 means the user cancelled.
  private fun buildResult(errCode: Int, code: String, state: String): Map<String, Any> =
    when (errCode) {
      // Only the success map includes the code.
      0 -> {
        mapOf(
          "event" to "success",
          "code" to code,
          "state" to state,
        )
      }
      -2 -> {
        mapOf(
          "event" to "cancel",
          "state" to state,
        )
      }
      else -> {
        // Any other value, including -1 from a malformed string, becomes an error carrying the raw
        // errCode.
        mapOf(
          "event" to "error",
          "errorCode" to errCode,
          "state" to state,
        )
      }
    }
}
