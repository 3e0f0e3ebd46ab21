/*
 * Exposes a native module named AndroidPayments with three async functions: one checks whether
 * WeChat or Alipay is installed, one starts a WeChat payment through the OpenSDK, and one starts
 * an Alipay payment on a background thread. A sandbox flag from the app's manifest metadata picks
 * the Alipay package name and the environment passed to EnvUtils.setEnv. The companion holds the
 * live module instance, which is set on create and cleared on destroy, so emitPaymentCode can
 * forward a result code as an onPaymentResponse event.
 */
package payments

import android.content.pm.PackageManager

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.concurrent.atomic.AtomicBoolean

import expo.modules.kotlin.Promise

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AndroidPaymentsModule: Module() {
  /**
   * Allows one Alipay call at a time: payAlipay sets it with compareAndSet and the worker's
   * finally block clears it.
   */
  private val paymentInProgress = AtomicBoolean(false)

  private val isSandbox: Boolean
    get() {
      val context = appContext.reactContext ?: return false
      val ai = context.packageManager.getApplicationInfo(
        context.packageName, PackageManager.GET_META_DATA
      )
      // A missing metadata bundle or any value other than exactly "sandbox" gives false.
      return ai.metaData?.getString("bellelix.payments.alipay.environment") == "sandbox"
    }

  override fun definition() = ModuleDefinition {
    Name("AndroidPayments")

    Events("onPaymentResponse")

    OnCreate { instance = this@AndroidPaymentsModule }
    // The identity check keeps a newer instance registered by OnCreate from being cleared when an
    // older one is destroyed.
    OnDestroy { if (instance === this@AndroidPaymentsModule) instance = null }

    AsyncFunction("isInstalled") { appId: String ->
      val context = appContext.reactContext ?: return@AsyncFunction false
      // Unknown ids resolve false instead of throwing.
      val packageName = when (appId) {
        "wechat" -> "com.tencent.mm"
        "alipay" -> if (isSandbox) "com.eg.android.AlipayGphoneRC" else "com.eg.android.AlipayGphone"
        else -> return@AsyncFunction false
      }
      return@AsyncFunction try {
        // Throws NameNotFoundException when the package is absent, which maps to false.
        context.packageManager.getPackageInfo(packageName, 0)
        true
      } catch (_: PackageManager.NameNotFoundException) {
        false
      }
    }

    AsyncFunction("payWeChat") { params: Map<String, String> ->
      val context = appContext.reactContext ?: return@AsyncFunction false
      // Throws IllegalArgumentException, failing the call, when the appid or package field does
      // not match.
      require(params["appid"] == WX_APP_ID && params["package"] == "Sign=WXPay")

      val iwxapi = WXAPIFactory.createWXAPI(context, WX_APP_ID, false)
      try {
        // Returns false without sending if registration fails or WeChat is not installed, and
        // detach in finally still runs.
        if (!iwxapi.registerApp(WX_APP_ID) || !iwxapi.isWXAppInstalled) return@AsyncFunction false

        val req = PayReq().apply {
          appId = WX_APP_ID
          // getValue throws if the key is missing.
          partnerId = params.getValue("partnerid")
          prepayId = params.getValue("prepayid")
          packageValue = "Sign=WXPay"
          nonceStr = params.getValue("noncestr")
          timeStamp = params.getValue("timestamp")
          sign = params.getValue("sign")
        }

        return@AsyncFunction iwxapi.sendReq(req)
      } finally {
        iwxapi.detach()
      }
    }

    AsyncFunction("payAlipay") { signedOrderString: String, promise: Promise ->
      val activity = appContext.currentActivity
      // A missing activity and a payment already in progress both reject with the same code.
      if (activity == null || !paymentInProgress.compareAndSet(false, true)) {
        promise.reject("payment_busy", "请返回应用后查询原订单", null)
        return@AsyncFunction
      }

      // payV2 blocks, so it runs off the calling thread; the promise always resolves with a status
      // string and falls back to "8000" when resultStatus is absent or anything throws.
      Thread {
        try {
          EnvUtils.setEnv(
            if (isSandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE
          )
          promise.resolve(PayTask(activity).payV2(signedOrderString, true)["resultStatus"] ?: "8000")
        } catch (_: Exception) {
          promise.resolve("8000")
        } finally {
          paymentInProgress.set(false)
        }
      }.start()
    }
  }

  companion object {
    const val WX_APP_ID = "YOUR_WECHAT_APP_ID"

    // Module instance that currently receives payment result events
    @Volatile
    private var instance: AndroidPaymentsModule? = null

    @JvmStatic
    fun emitPaymentCode(code: Int) {
      // Does nothing when no instance is registered.
      instance?.run { sendEvent("onPaymentResponse", mapOf("code" to code)) }
    }
  }
}
