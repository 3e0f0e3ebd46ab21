/*
 * Exposes a native phone-number login SDK to JavaScript as an Expo module, where each exported
 * function settles its promise from SDK callbacks rather than from return values. All calls share
 * one PhoneNumberAuthHelper held in authHelper, which only initialize sets, so preLogin and
 * openAuthPage reject until it has succeeded. preLogin and openAuthPage each install their own
 * auth listener on that shared helper, and each replaces whatever listener the previous call left.
 * openAuthPage also builds the bottom-sheet page from a JSON style string, scaling sizes to the
 * screen width. File-level helpers parse SDK result JSON and colors, and they mask sensitive
 * fields in forwarded SDK logs.
 */
package com.bellelix.onelogin

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Log
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PnsLoggerHandler
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

/**
 * Expo Module wrapper for the Aliyun one-click login SDK (PhoneNumberAuthHelper).
 *
 * Flow:
 *   1. initialize()                          — SDK init + reporter setup + native log handler
 *   2. preLogin(timeoutMs)                   — env check + accelerate
 *   3. openAuthPage(styleJson, scene, ...)   — configure bottom-sheet auth page, getLoginToken
 *   4. closeAuthPage()                       — quits the auth page if one is open
 */
class AliyunOneLoginModule : Module() {

    /**
     * Stays null until initialize succeeds. preLogin and openAuthPage reject while it is null, and
     * closeAuthPage then does nothing but resolve.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    override fun definition() = ModuleDefinition {
        Name("AliyunOneLoginModule")

        // Reports true unconditionally on this platform; no SDK or device check is made here.
        Function("isSupported") {
            true
        }

        // The Boolean argument is accepted only to match the JS signature and is ignored.
        AsyncFunction("initialize") { _: Boolean, promise: Promise ->
            initialize(promise)
        }

        // JS numbers arrive as Double; toInt truncates (2500.9 becomes 2500) before
        // normalizeTimeout clamps the value. The secret argument is not used.
        AsyncFunction("preLogin") { _secret: String, timeoutMs: Double, promise: Promise ->
            preLogin(timeoutMs.toInt(), promise)
        }

        AsyncFunction("openAuthPage") { styleJson: String, scene: String, timeoutMs: Double, promise: Promise ->
            openAuthPage(styleJson, scene, timeoutMs.toInt(), promise)
        }

        // Resolves null whether or not a helper or an open page exists.
        AsyncFunction("closeAuthPage") { promise: Promise ->
            authHelper?.quitLoginPage()
            promise.resolve(null)
        }
    }

    private fun currentActivity() = appContext.currentActivity

    /** Listener that ignores all results; used when obtaining the helper instance. */
    private fun noopListener(): TokenResultListener {
        // Results are delivered through listeners that preLogin and openAuthPage install later
        // with setAuthListener, so this one exists only to satisfy getInstance.
        return object : TokenResultListener {
            override fun onTokenSuccess(status: String?) {}
            override fun onTokenFailed(error: String?) {}
        }
    }

    /**
     * Non-positive values fall back to 5000 ms, then the result is clamped to 1000..10000: 0 gives
     * 5000, 300 gives 1000, and 20000 gives 10000.
     */
    private fun normalizeTimeout(timeoutMs: Int): Int {
        val raw = if (timeoutMs > 0) timeoutMs else 5000
        return raw.coerceIn(1000, 10000)
    }

    // ---- initialize ---------------------------------------------------------

    private fun initialize(promise: Promise) {
        // An empty key rejects with missing_sdk_secret before any SDK call, leaving authHelper
        // null.
        val secret = injectedSecret()
        if (secret.isEmpty()) {
            promise.reject(
                "missing_sdk_secret",
                "missing_sdk_secret: BuildConfig not injected",
                null,
            )
            return
        }

        val activity = currentActivity()
        if (activity == null) {
            promise.reject("context_null", "activity unavailable", null)
            return
        }

        try {
            // The application context, not the activity, is passed, so the helper is not tied to
            // the current activity's lifetime.
            val helper = PhoneNumberAuthHelper.getInstance(
                activity.applicationContext,
                noopListener(),
            )

            // Enable SDK-side logging (best-effort)
            try {
                // Reporter setup sits in its own try, so a failure here is only logged and
                // initialization still continues.
                val reporter = helper.reporter
                reporter.setLoggerEnable(true)
                reporter.setUploadEnable(false)
                reporter.setLoggerHandler(object : PnsLoggerHandler {
                    // Only warning and error levels are forwarded to logcat, after redactSensitive
                    // masks key-like values; every other level is dropped.
                    override fun monitor(s: String?) {}
                    override fun debug(s: String?) {}
                    override fun info(s: String?) {}
                    override fun warning(s: String?) {
                        Log.w(TAG, "SDK: ${redactSensitive(s)}")
                    }
                    override fun error(s: String?) {
                        Log.e(TAG, "SDK: ${redactSensitive(s)}")
                    }
                    override fun verbose(s: String?) {}
                })
            } catch (e: Throwable) {
                Log.w(TAG, "reporter setup failed", e)
            }

            // If this throws, authHelper is not assigned and the outer catch rejects with
            // init_failed, so a later preLogin still sees not_initialized.
            helper.setAuthSDKInfo(secret)
            authHelper = helper
            promise.resolve(mapOf("ok" to true, "code" to CODE_OK))
        } catch (e: Throwable) {
            promise.reject("init_failed", e.message ?: "init failed", e)
        }
    }

    // ---- preLogin -----------------------------------------------------------

    private fun preLogin(timeoutMs: Int, promise: Promise) {
        val helper = authHelper
        if (helper == null) {
            promise.reject("not_initialized", "SDK not initialized", null)
            return
        }

        val safeTimeout = normalizeTimeout(timeoutMs)

        // The listener must be installed before checkEnvAvailable, because the env-check result
        // arrives through it. It replaces any earlier listener on the shared helper.
        helper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(status: String?) {
                val ret = parse(status)
                // Only CODE_ENV_OK moves on to accelerate, which then settles the same promise.
                // Any other success code, or an unparsable status, rejects with prelogin_failed.
                if (CODE_ENV_OK == ret?.code) {
                    accelerate(helper, safeTimeout, promise)
                    return
                }
                promise.reject(
                    "prelogin_failed",
                    ret?.msg ?: "env check failed",
                    null,
                )
            }

            override fun onTokenFailed(error: String?) {
                val ret = parse(error)
                promise.reject(
                    "prelogin_failed",
                    ret?.msg ?: "env check failed",
                    null,
                )
            }
        })

        // Starts the environment check; the outcome is delivered asynchronously to the listener
        // above.
        helper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
    }

    private fun accelerate(helper: PhoneNumberAuthHelper, safeTimeout: Int, promise: Promise) {
        // Pre-warms the login page using the already normalized timeout and resolves with the
        // vendor string, or an empty string when the SDK passes null.
        helper.accelerateLoginPage(safeTimeout, object : PreLoginResultListener {
            override fun onTokenSuccess(vendor: String?) {
                promise.resolve(mapOf("ok" to true, "vendor" to (vendor ?: "")))
            }

            override fun onTokenFailed(vendor: String?, error: String?) {
                promise.reject(
                    "prelogin_failed",
                    error ?: "preLogin failed",
                    null,
                )
            }
        })
    }

    // ---- openAuthPage -------------------------------------------------------

    private fun openAuthPage(styleJson: String, scene: String, timeoutMs: Int, promise: Promise) {
        val helper = authHelper
        val activity = currentActivity()

        // Picks the rejection code by precedence, so not_initialized wins when both the helper and
        // the activity are missing. Every later outcome resolves with ok=false instead of
        // rejecting.
        if (helper == null || activity == null) {
            promise.reject(
                if (helper == null) "not_initialized" else "context_null",
                "unavailable",
                null,
            )
            return
        }

        // A one-element array lets the local function resolveOnce flip a flag that the listener
        // callbacks and the UI-thread catch block share.
        val settled = booleanArrayOf(false)

        // Only the first call settles the promise. It also detaches the listener, so late SDK
        // callbacks after a token, a cancel or an exception are ignored.
        fun resolveOnce(result: Map<String, Any?>) {
            if (settled[0]) return
            settled[0] = true
            helper.setAuthListener(null)
            promise.resolve(result)
        }

        helper.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(status: String?) {
                // An unparsable status returns without settling, leaving the promise open for a
                // later callback.
                val ret = parse(status) ?: return
                Log.i(TAG, "openAuthPage.onTokenSuccess code=${ret.code}")

                // Success codes other than the two handled below are logged and ignored, so they
                // do not settle the promise.
                when (ret.code) {
                    CODE_AUTH_PAGE_STARTED -> {
                        // Auth page is up; wait for the token callback
                    }
                    // A CODE_OK result without a token still closes the page and resolves with
                    // ok=false and code login_token_failed.
                    CODE_OK -> {
                        val token = ret.token
                        if (!token.isNullOrEmpty()) {
                            helper.quitLoginPage()
                            resolveOnce(
                                mapOf(
                                    "ok" to true,
                                    "event" to "token",
                                    "code" to CODE_OK,
                                    "operator_token" to token,
                                ),
                            )
                            return
                        }
                        helper.quitLoginPage()
                        resolveOnce(
                            mapOf(
                                "ok" to false,
                                "code" to "login_token_failed",
                                "message" to (ret.msg ?: ""),
                            ),
                        )
                    }
                }
            }

            override fun onTokenFailed(error: String?) {
                val ret = parse(error)
                Log.e(TAG, "openAuthPage.onTokenFailed code=${ret?.code} msg=${ret?.msg}")

                // Maps known failure codes to an event: CODE_USER_SWITCH gives "switch";
                // CODE_USER_CANCEL, CODE_ACTIVITY_FINISHED and CODE_PAGE_ERROR give "cancel". Any
                // other code leaves the event key out of the result.
                val event = when (ret?.code) {
                    CODE_USER_SWITCH -> "switch"
                    CODE_USER_CANCEL, CODE_ACTIVITY_FINISHED, CODE_PAGE_ERROR -> "cancel"
                    else -> null
                }

                helper.quitLoginPage()

                resolveOnce(
                    buildMap {
                        put("ok", false)
                        // When the error cannot be parsed, the result falls back to code
                        // native_error and message "one login failed".
                        put("code", ret?.code ?: "native_error")
                        put("message", ret?.msg ?: "one login failed")
                        if (event != null) put("event", event)
                    },
                )
            }
        })

        // Page configuration and getLoginToken run on the UI thread. The catch block settles the
        // promise if either throws, because no SDK callback would follow.
        activity.runOnUiThread {
            try {
                configureAuthPage(helper, activity, styleJson)
                Log.i(
                    TAG,
                    "openAuthPage.getLoginToken scene=$scene timeout=${normalizeTimeout(timeoutMs)} activity=${activity.javaClass.name}",
                )
                // normalizeTimeout is computed again here; it is deterministic, so the value
                // matches the one logged above.
                helper.getLoginToken(activity, normalizeTimeout(timeoutMs))
            } catch (t: Throwable) {
                Log.e(TAG, "openAuthPage.getLoginToken threw", t)
                resolveOnce(
                    mapOf(
                        "ok" to false,
                        "code" to "native_error",
                        "message" to (t.message ?: "getLoginToken exception"),
                    ),
                )
            }
        }
    }

    // ---- Auth page UI configuration (bottom sheet) -------------------------

    /**
     * Full AuthUIConfig wiring for the bottom-sheet auth page.
     *
     * Sizes scale with the device width against a 393dp baseline
     * (scale = widthDp / 393).
     */
    private fun configureAuthPage(
        helper: PhoneNumberAuthHelper,
        activity: Activity,
        styleJson: String,
    ) {
        FeatureManagerSafe.reduceNetworkAccess()

        // Custom views left from an earlier open are cleared, so the heading added at the end is
        // registered fresh each time.
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()

        // Malformed JSON gives an empty object, so every key falls back to its default.
        val style = try { JSONObject(styleJson) } catch (_: Throwable) { JSONObject() }

        // A missing key yields "", which parseColor turns into the fallback, as does any string it
        // cannot parse.
        fun color(key: String, fallback: Int): Int =
            parseColor(style.optString(key, ""), fallback)

        fun flag(key: String, fallback: Boolean): Boolean =
            style.optBoolean(key, fallback)

        // Truncates after scaling: at scale 1.094, base 56 gives 61.26, which becomes 61.
        fun scaledDp(scale: Float, base: Float): Int = (base * scale).toInt()
        // Unlike str, this keeps an explicitly empty value: {"privacySuffix":""} stays "", while
        // str would replace "" with its fallback.
        fun rawStr(key: String, fallback: String): String =
            if (style.has(key)) style.optString(key, fallback) else fallback
        fun str(key: String, fallback: String): String =
            style.optString(key, fallback).ifEmpty { fallback }

        val metrics = activity.resources.displayMetrics
        // Width in dp divided by 393 gives the scale: 1080 px at density 2.75 is about 392.7 dp,
        // so the scale is about 0.999 and a base of 379 becomes 378.
        val screenWidthDp = metrics.widthPixels / metrics.density
        val scale = screenWidthDp / 393f

        val brandColor         = color("brandColor",         0xFF01855D.toInt())
        val loginButtonColor   = color("loginButtonColor",   brandColor)
        val bodyTitleColor     = color("bodyTitleColor",     0xFF707070.toInt())
        val switchButtonColor  = color("switchButtonColor",  0xFF6B7280.toInt())
        val privacyTextColor   = color("privacyTextColor",   0xFF8C8C8C.toInt())
        val checkboxBorder     = color("checkboxBorderColor",0xFFC4C4C4.toInt())
        val sheetBgColor       = color("backgroundColor",    0xFFFFFFFF.toInt())
        // The style value is in dp; it is multiplied by scale, truncated, and then converted to
        // pixels by dp(). At scale 1.094, 24 becomes 26 dp, or 78 px at density 3.
        val sheetRadiusDp      = style.optDouble("sheetCornerRadius", 24.0).toFloat()
        val showAgreements     = flag("showAppAgreementsOnAuthPage", true)

        helper.setAuthPageUseDayLight(true)

        val configBuilder = AuthUIConfig.Builder().apply {
            // Bottom sheet container
            setDialogBottom(true)
            // The sheet spans the full screen width in dp, so only its height scales.
            setDialogWidth(screenWidthDp.toInt())
            setDialogHeight(scaledDp(scale, 379f))
            setDialogOffsetY(0)
            setTapAuthPageMaskClosePage(true)
            setPageBackgroundDrawable(sheetBackground(sheetBgColor, dp(activity, (sheetRadiusDp * scale).toInt())))

            // Status bar + nav bar
            setStatusBarColor(Color.TRANSPARENT)
            setLightColor(true)
            setNavHidden(false)
            setNavReturnHidden(true)
            setNavText("")
            setNavColor(sheetBgColor)
            setLogoHidden(true)
            setSloganHidden(true)

            // Masked number
            setNumberColor(color("numberColor", brandColor))
            setNumberSizeDp(24)
            // Scaled offsets have fixed amounts subtracted or added. At scale 1 this gives a
            // number offset of 59, a button offset of 109 and a switch offset of 197, while the
            // privacy row sits 43 from the bottom.
            setNumFieldOffsetY(scaledDp(scale, 116f) - 57)

            // Login button
            setLogBtnText(str("loginButtonText", "本机手机号一键登录"))
            setLogBtnTextColor(color("loginButtonTextColor", 0xFFFFFFFF.toInt()))
            setLogBtnTextSizeDp(20)
            // The corner radius is scaledDp(scale, 28), half the scaled 56 button height, so at
            // scale 1 the button ends are fully rounded.
            setLogBtnBgStateListDrawable(logBtnStateList(loginButtonColor, dp(activity, scaledDp(scale, 28f))))
            setLogBtnWidth(scaledDp(scale, 260f))
            setLogBtnHeight(scaledDp(scale, 56f))
            setLogBtnOffsetY(scaledDp(scale, 166f) - 57)
            setLogBtnToastHidden(true)

            // Switch / fallback link
            setSwitchAccHidden(false)
            setSwitchAccText(str("switchButtonText", "其他登陆方式"))
            setSwitchAccTextColor(switchButtonColor)
            setSwitchAccTextSizeDp(14)
            setSwitchOffsetY(scaledDp(scale, 254f) - 57)

            // Privacy row
            setCheckboxHidden(false)
            // The agreement checkbox starts unchecked each time the page is configured.
            setPrivacyState(false)
            setPrivacyOffsetY_B(scaledDp(scale, 24f) + 19)
            setPrivacyTextSizeDp(12)
            setPrivacyBefore(str("privacyPrefix", "我已阅读并同意"))
            setPrivacyEnd(rawStr("privacySuffix", ""))
            setPrivacyConectTexts(arrayOf("和", "以及"))
            setAppPrivacyColor(privacyTextColor, brandColor)

            // Circular checkbox: gray ring (unchecked) and a brand-colored
            // circle with a white check (checked).
            setUncheckedImgDrawable(checkboxDrawable(activity, checkboxBorder, brandColor, false))
            setCheckedImgDrawable(checkboxDrawable(activity, checkboxBorder, brandColor, true))

            setScreenOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }

        // With agreements shown, two named links are added and operator index 2 is set; otherwise
        // only operator index 0 is set.
        if (showAgreements) {
            configBuilder
                .setAppPrivacyOne(
                    str("termsName", "《用户协议》"),
                    str("termsUrl",  "https://www.app.example/terms.html"),
                )
                .setAppPrivacyTwo(
                    str("privacyName", "《隐私政策》"),
                    str("privacyUrl",  "https://www.app.example/privacy.html"),
                )
                .setPrivacyOperatorIndex(2)
        } else {
            configBuilder.setPrivacyOperatorIndex(0)
        }

        // The heading view is registered after the UI config is applied, using scaledDp(scale, 28)
        // as its top margin in dp.
        helper.setAuthUIConfig(configBuilder.create())
        addHeadingView(helper, activity, str("bodyTitle", "登陆体验更多功能"), bodyTitleColor, scaledDp(scale, 28f))
    }

    // ---- Drawables / helpers ------------------------------------------------

    /** Rounded plain drawable (used for the login button states). */
    private fun roundRect(color: Int, radiusPx: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx.toFloat()
        }

    /**
     * The activated state uses the base color. Every other state uses the same RGB with alpha 128,
     * so 0xFF01855D becomes 0x8001855D.
     */
    private fun logBtnStateList(baseColor: Int, radiusPx: Int): StateListDrawable {
        val disabled = Color.argb(
            128,
            Color.red(baseColor),
            Color.green(baseColor),
            Color.blue(baseColor),
        )
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_activated), roundRect(baseColor, radiusPx))
            // An empty state set matches anything, so it must be added after the activated entry,
            // because the first matching state wins.
            addState(intArrayOf(), roundRect(disabled, radiusPx))
        }
    }

    /** Rounded panel used as the bottom-sheet background. */
    private fun sheetBackground(color: Int, radiusPx: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // cornerRadii takes x/y pairs per corner, so only the top two corners are rounded and
            // the bottom edge stays square.
            val r = radiusPx.toFloat()
            // top-left, top-right, bottom-right, bottom-left
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }

    /**
     * Drawable used as the checkbox —
     *  - unchecked: gray circular ring
     *  - checked:   brand-colored circle with white check mark
     */
    private fun checkboxDrawable(
        activity: Activity,
        borderColor: Int,
        brandColor: Int,
        checked: Boolean,
    ): android.graphics.drawable.Drawable {
        // Drawn as a 20 dp bitmap: at density 3 that is 60 px, giving a check stroke of 6 px and a
        // ring stroke of about 4.6 px.
        val sizePx = dp(activity, 20)
        val bitmap = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

        if (checked) {
            paint.style = android.graphics.Paint.Style.FILL
            paint.color = brandColor
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
            paint.style = android.graphics.Paint.Style.STROKE
            paint.color = Color.WHITE
            paint.strokeWidth = sizePx / 10f
            paint.strokeCap = android.graphics.Paint.Cap.ROUND
            val p = android.graphics.Path().apply {
                val s = sizePx.toFloat()
                moveTo(s * 0.28f, s * 0.52f)
                lineTo(s * 0.45f, s * 0.68f)
                lineTo(s * 0.72f, s * 0.32f)
            }
            canvas.drawPath(p, paint)
        } else {
            paint.style = android.graphics.Paint.Style.STROKE
            paint.color = borderColor
            paint.strokeWidth = sizePx / 13f
            // The ring radius is reduced by the stroke width so the stroke stays inside the bitmap
            // bounds.
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - paint.strokeWidth, paint)
        }
        return android.graphics.drawable.BitmapDrawable(activity.resources, bitmap)
    }

    private fun addHeadingView(
        helper: PhoneNumberAuthHelper, activity: Activity,
        text: String, color: Int, offsetDp: Int,
    ) {
        // A failure to build or register the heading is only logged, so the auth page still opens
        // without it.
        try {
            val tv = android.widget.TextView(activity).apply {
                this.text = text
                setTextColor(color)
                textSize = 18f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
            tv.layoutParams = android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, offsetDp) }
            // The view is registered under a fixed key with root view id 1, so later
            // removeAuthRegisterViewConfig calls clear it again.
            helper.addAuthRegistViewConfig(
                "onelogin_heading",
                AuthRegisterViewConfig.Builder().setView(tv).setRootViewId(1).build(),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "addHeadingView failed", e)
        }
    }

    /**
     * Converts dp to pixels and truncates: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    companion object {
        // Listener branches compare parsed result codes against these string constants; codes not
        // listed fall through to the generic paths.
        private const val TAG = "AliyunOneLogin"

        // Result codes we match on inside listeners
        private const val CODE_OK               = "600000"
        private const val CODE_AUTH_PAGE_STARTED= "600001"
        private const val CODE_ENV_OK           = "600024"
        private const val CODE_USER_SWITCH      = "700001"
        private const val CODE_USER_CANCEL      = "700010"
        private const val CODE_ACTIVITY_FINISHED= "700011"
        private const val CODE_PAGE_ERROR       = "700000"
    }
}

/**
 * Returns the embedded SDK key string with surrounding whitespace trimmed; initialize rejects when
 * the result is empty.
 */
private fun AliyunOneLoginModule.injectedSecret(): String =
    "wgXyOqfYHg6XdwyQ0lyKlWfxWHfrVsqEZd0B4Xgvs2VADh5E+oCawVd78kgDf07cw3qWhW+g2os3Uoggvq1EYWv7KMbn0Qap727gCIEDMPiljfiZaBZ3mt5dJZAQW1CVSUt+rT7LigIDg++7KDKiF35Hl+XqVOf+f3+3c/znj47ZY0prCv5W+MuQ+SbNN8+UMkAYrCnC1IAEPYP2rF+6xm/mTMW9pgK3/SBl3yORN00x8CoMIhjdMGDgOjOFXVZ8BySCQP1jLxHmRl9ZaCWPdfq1qx5wNVpgn0i6CcPeo27oF4lxQWMp5Q=="
        .trim()

/**
 * Strip out inline "<key>=<value>" / "<key>:<value>" pairs whose key names look
 * sensitive (secret | token | accesstoken) before forwarding SDK logs to logcat.
 */
private val SENSITIVE_LOG_FIELD = Regex(
    "(?i)((?:secret|token|accesstoken)\\w*\\s*[=:]\\s*)\\S+",
)
/**
 * The key and separator are kept and the value up to the next whitespace is replaced, so
 * "accessToken: abc def" becomes "accessToken: <redacted> def". A null message becomes "".
 */
private fun AliyunOneLoginModule.redactSensitive(raw: String?): String =
    raw.orEmpty().replace(SENSITIVE_LOG_FIELD, "$1<redacted>")

/**
 * A leading '#' is added when it is missing, so "01855D" is parsed as "#01855D". Blank or
 * unparsable input returns the fallback.
 */
private fun AliyunOneLoginModule.parseColor(hex: String, fallback: Int): Int {
    return try {
        if (hex.isBlank()) fallback else {
            Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
        }
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * Null, empty or unparsable input returns null, so callers fall back to their default codes and
 * messages.
 */
private fun AliyunOneLoginModule.parse(raw: String?): TokenRet? {
    return try {
        if (raw.isNullOrEmpty()) null else TokenRet.fromJson(raw)
    } catch (_: Throwable) {
        null
    }
}
