/*
 * Exposes a crash-reporting SDK to the JavaScript side of an Expo app as a native module.
 * `initialize` must succeed first: it reads the build-time app id, builds a user strategy from the
 * channel and version, starts crash reporting and sets the shared `initialized` flag. `setUserId`,
 * `putUserData`, `postException`, `setUserSceneTag` and `appendLog` return silently while that
 * flag is false, and they swallow any Throwable from the SDK, so JS never sees their failures.
 * Extra exception data arrives as a JSON string and is cut down into a small string map before
 * posting.
 */
package com.bellelix.bugly

import android.content.Context
import android.util.Log
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class BellelixBuglyModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("BellelixBuglyModule")

        Function("isSupported") { true }

        Function("isInitialized") { initialized }

        AsyncFunction("initialize") { appChannel: String, appVersion: String, debug: Boolean, promise: Promise ->
            if (initialized) {
                promise.resolve(null)
                return@AsyncFunction
            }
            val context = appContext()
            if (context == null) {
                promise.reject("native_error", "application context unavailable", null)
                return@AsyncFunction
            }
            // Checked before any SDK call, so a build without the id rejects with its own error
            // code rather than a generic failure.
            val resolvedId = injectedAppId()
            if (resolvedId.isEmpty()) {
                promise.reject("missing_app_id", "missing_app_id: BuildConfig.BUGLY_APP_ID not injected", null)
                return@AsyncFunction
            }
            try {
                val strategy = CrashReport.UserStrategy(context)
                // A blank or whitespace-only channel or version leaves that strategy setting at
                // its default.
                appChannel.trim().takeIf { it.isNotEmpty() }?.let { strategy.setAppChannel(it) }
                appVersion.trim().takeIf { it.isNotEmpty() }?.let { strategy.setAppVersion(it) }
                CrashReport.initCrashReport(context, resolvedId, debug, strategy)
                initialized = true
                Log.i(TAG, "stage=init result=ok")
                promise.resolve(null)
            } catch (t: Throwable) {
                // The rejection carries no cause, and the log records only the exception class
                // name, not its message.
                initialized = false
                Log.w(TAG, "stage=init result=fail type=${t.javaClass.simpleName}")
                promise.reject("native_error", "bugly init failed", null)
            }
        }

        Function("setUserId") { userId: String ->
            if (!initialized) return@Function
            // A blank id such as "  " is reported as "anonymous" rather than skipped.
            val value = userId.trim().ifEmpty { "anonymous" }
            try {
                CrashReport.setUserId(value)
            } catch (_: Throwable) {
            }
        }

        Function("putUserData") { key: String, value: String ->
            if (!initialized || key.isEmpty()) return@Function
            val context = appContext() ?: return@Function
            try {
                // Values are cut to 200 chars; keys pass through unchanged.
                CrashReport.putUserData(context, key, value.take(MAX_VALUE_LENGTH))
            } catch (_: Throwable) {
            }
        }

        Function("postException") { category: Int, errorType: String, message: String, stack: String, extraJson: String ->
            if (!initialized) return@Function
            try {
                // A category of 0 or below falls back to 5, and an empty type becomes "js".
                CrashReport.postException(
                    if (category > 0) category else DEFAULT_CATEGORY,
                    errorType.ifEmpty { "js" },
                    message,
                    stack,
                    parseExtra(extraJson),
                )
            } catch (_: Throwable) {
            }
        }

        Function("setUserSceneTag") { tagId: Int ->
            if (!initialized || tagId <= 0) return@Function
            val context = appContext() ?: return@Function
            try {
                CrashReport.setUserSceneTag(context, tagId)
            } catch (_: Throwable) {
            }
        }

        Function("testNativeCrash") {
            // The canary log line is written only once initialized, but the crash itself is
            // triggered regardless of the flag.
            if (initialized) {
                try {
                    BuglyLog.i("diagnostic", "buglylog-canary native-crash")
                } catch (_: Throwable) {
                }
            }
            try {
                CrashReport.testNativeCrash()
            } catch (_: Throwable) {
            }
        }

        Function("appendLog") { chunk: String ->
            if (!initialized) return@Function
            // Text beyond 4000 chars is dropped before splitting, so at most that much reaches the
            // log per call.
            val safe = chunk.take(4000)
            if (safe.isEmpty()) return@Function
            // Logs each non-blank line separately, each capped at 900 chars.
            safe.lines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) return@forEach
                try {
                    BuglyLog.i("diagnostic", trimmed.take(900))
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Null when no React context is attached; callers then reject or return early.
     */
    private fun appContext(): Context? = appContext.reactContext?.applicationContext

    private fun injectedAppId(): String {
        // The app id is injected at build time via BuildConfig; it is never read from JS.
        return BuildConfig.BUGLY_APP_ID.trim()
    }

    private fun parseExtra(json: String): Map<String, String> {
        if (json.isEmpty()) return emptyMap()
        // Keeps entries in the order the JSON keys iterate, and malformed JSON leaves whatever was
        // collected before the parse failed.
        val out = LinkedHashMap<String, String>()
        try {
            val obj = JSONObject(json)
            val keys = obj.keys()
            var count = 0
            while (keys.hasNext() && count < MAX_EXTRA_ENTRIES) {
                val key = keys.next()
                // Empty keys and non-string values do not count toward the 32-entry limit, so
                // {"a":1,"b":"x"} yields only b=x.
                if (key.isEmpty()) continue
                val value = obj.opt(key)
                val valueStr = when (value) {
                    is String -> value
                    else -> continue
                }
                out[key] = valueStr.take(MAX_VALUE_LENGTH)
                count++
            }
        } catch (_: Throwable) {
            // ignore
        }
        return out
    }

    private companion object {
        private const val TAG = "BellelixBugly"
        private const val DEFAULT_CATEGORY = 5
        private const val MAX_EXTRA_ENTRIES = 32
        private const val MAX_VALUE_LENGTH = 200

        /**
         * Held in the companion and volatile, so the flag is shared across module instances and a
         * write from `initialize` is seen by calls on other threads.
         */
        @Volatile private var initialized = false
    }
}
