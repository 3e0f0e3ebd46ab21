/*
 * Exposes WeChat login to JavaScript on Android through a module whose functions share one private
 * shared-preferences file. registerApp saves the app id there after the SDK accepts it;
 * isWeChatInstalled, getDiagnostics and authorize read it back and build a short-lived SDK API
 * object that each detaches after use. authorize also saves the request state as pending before
 * sending the auth request. saveAuthResponse hands a result to AuthResponseStore, which persists
 * it and emits onAuthResponse to the live instance held in the companion. The consume functions
 * read and then remove their pending keys, so each value is returned at most once.
 */
package app.wechatauth

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WeChatAuthModule : Module() {
  companion object {
    /**
     * Volatile so that writes from OnCreate and OnDestroy are visible to other threads that call
     * getInstance, such as the event path in AuthResponseStore.store.
     */
    @Volatile
    private var sharedInstance: WeChatAuthModule? = null

    fun getInstance(): WeChatAuthModule? = sharedInstance

    /**
     * One store, shared by both static entry points and by consumePendingAuthResponse for parsing.
     */
    private val responseStore = AuthResponseStore()

    /** Called from the module lifecycle. */
    fun setInstance(instance: WeChatAuthModule?) {
      sharedInstance = instance
    }

    /**
     * JvmStatic lets Java callers use these as plain static methods on the class.
     */
    @JvmStatic
    fun saveAuthResponse(context: Context, errCode: Int, code: String, state: String) {
      responseStore.store(context, errCode, code, state)
    }

    /**
     * Returns null until registerApp has saved an id.
     */
    @JvmStatic
    fun getAppId(context: Context): String? = responseStore.readAppId(context)
  }

  override fun definition() = ModuleDefinition {
    Name("WeChatAuthModule")

    Events("onAuthResponse")

    OnCreate {
      setInstance(this@WeChatAuthModule)
    }

    OnDestroy {
      // Clears the slot only if it still holds this instance, so destroying an older instance
      // after a newer one was created leaves the newer one in place.
      if (getInstance() === this@WeChatAuthModule) {
        setInstance(null)
      }
    }

    Function("isSupported") {
      true
    }

    // The second argument is accepted but not used on Android.
    AsyncFunction("registerApp") { appId: String, ignored: String, promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      // Registration rejects when there is no context, while the query functions below resolve
      // false or null instead.
      if (context == null) {
        promise.reject("context_unavailable", "context_unavailable", null)
        return@AsyncFunction
      }

      val api = WXAPIFactory.createWXAPI(context, appId, false)
      val registered = api.registerApp(appId)
      // On failure the id is not saved, so a later authorize rejects with not_registered.
      if (!registered) {
        api.detach()
        promise.reject("register_failed", "register_failed", null)
        return@AsyncFunction
      }

      // The saved app_id is the key every other function reads to build its own API object.
      context
        .getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
        .edit()
        .putString("app_id", appId)
        .apply()
      api.detach()
      promise.resolve(null)
    }

    AsyncFunction("isWeChatInstalled") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.resolve(false)
        return@AsyncFunction
      }

      val prefs = context.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      // The fallback to an empty string covers a null from getString; an empty id means
      // registerApp never succeeded.
      val appId = prefs.getString("app_id", "") ?: ""
      if (appId.isEmpty()) {
        promise.resolve(false)
        return@AsyncFunction
      }

      val api = WXAPIFactory.createWXAPI(context, appId, false)
      promise.resolve(api.isWXAppInstalled)
      api.detach()
    }

    AsyncFunction("getDiagnostics") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.resolve(
          mapOf(
            "installed" to false,
            "supportsOpenApi" to false,
            "sdkVersion" to "unavailable",
          ),
        )
        return@AsyncFunction
      }

      val prefs = context.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      val appId = prefs.getString("app_id", "") ?: ""
      // No empty-id check here, so diagnostics still report installation status before
      // registration.
      val api = WXAPIFactory.createWXAPI(context, appId, false)
      val installed = api.isWXAppInstalled
      // The supported API level is queried only when the app is installed; any value above zero
      // counts as support.
      val openApiSupported = if (installed) api.wxAppSupportAPI > 0 else false
      promise.resolve(
        mapOf(
          "installed" to installed,
          "supportsOpenApi" to openApiSupported,
          "sdkVersion" to "6.8.0",
        ),
      )
      api.detach()
    }

    AsyncFunction("authorize") { state: String, promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.reject("context_unavailable", "context_unavailable", null)
        return@AsyncFunction
      }

      val prefs = context.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      val appId = prefs.getString("app_id", "") ?: ""
      if (appId.isEmpty()) {
        promise.reject("not_registered", "not_registered", null)
        return@AsyncFunction
      }

      // Saved before sendReq so consumePendingAuthState can return it later; removed again if
      // sending fails, so no stale state remains.
      prefs.edit().putString("pending_state", state).apply()

      val api = WXAPIFactory.createWXAPI(context, appId, false)
      val request = SendAuth.Req().apply {
        // The same state string travels in the request and comes back in the stored response.
        scope = "snsapi_userinfo"
        this.state = state
      }

      val sent = api.sendReq(request)
      if (!sent) {
        prefs.edit().remove("pending_state").apply()
        promise.reject("authorize_failed", "authorize_failed", null)
      } else {
        promise.resolve(null)
      }
      api.detach()
    }

    AsyncFunction("consumePendingAuthState") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.resolve(null)
        return@AsyncFunction
      }

      val prefs = context.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      val state = prefs.getString("pending_state", null)
      // Read-then-remove makes this one-shot: a second call resolves null.
      prefs.edit().remove("pending_state").apply()
      promise.resolve(state)
    }

    AsyncFunction("consumePendingAuthResponse") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.resolve(null)
        return@AsyncFunction
      }

      val prefs = context.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
      val raw = prefs.getString("pending_response", null)
      prefs.edit().remove("pending_response").apply()
      // Parsed into the same map shape that the onAuthResponse event carries.
      promise.resolve(raw?.let { AuthResponseStore.parse(responseStore, it) })
    }

    AsyncFunction("clearPendingAuthResponse") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
      // With no context nothing is removed, but the promise still resolves.
      context
        ?.getSharedPreferences("bellelix_wechat_auth", Context.MODE_PRIVATE)
        ?.edit()
        ?.remove("pending_response")
        ?.apply()
      promise.resolve(null)
    }
  }
}
