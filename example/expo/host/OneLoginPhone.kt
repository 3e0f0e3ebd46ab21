/*
 * Example: the phone's part for AliyunOneLoginModule. It sets the device's active network through
 * Robolectric's connectivity shadow, and shows what the sign-in SDK's stand-in received for its
 * auth page (the UI config and the registered views), drawables by class, colour and corners
 * (bitmaps by size).
 */
package host

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

object OneLoginPhone {
  /** `mobile`: a connected mobile network; `none`: no network. */
  fun network(app: Application, mode: String) {
    val info = when (mode) {
      "mobile" -> ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED,
      )
      "none" -> null
      else -> throw IllegalArgumentException("no network $mode")
    }
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
  }

  /**
   * Lines telling what the stand-in holds of the auth page. getInstance hands the helper a null
   * listener, so use it only when no sign-in call is pending.
   */
  fun authPage(app: Application): List<String> {
    val helper = PhoneNumberAuthHelper.getInstance(app, null)
    val values = helper.authUIConfig?.values.orEmpty().map { (key, value) ->
      val shown = when {
        key.endsWith("Color") && value is List<*> -> value.map { color(it as Int) }
        key.endsWith("Color") && value is Int -> color(value)
        value is Drawable -> drawable(value)
        else -> ExpoHost.json(value)
      }
      "ui $key = $shown"
    }
    val views = helper.registeredViews.map { (key, config) ->
      val view = config.view
      val shown = if (view is TextView) {
        "TextView \"${view.text}\" ${color(view.currentTextColor)} ${view.textSize}px" +
          " topMargin=${(view.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.topMargin}"
      } else {
        view.javaClass.simpleName
      }
      "view $key = $shown root=${config.rootViewId}"
    }
    return values + views + "auth page open: ${helper.isAuthPageOpen}"
  }

  private fun color(value: Int) = "#%08X".format(value)

  private fun drawable(d: Drawable): String = when (d) {
    is GradientDrawable ->
      "GradientDrawable(${d.color?.defaultColor?.let(::color)}, radii=${d.cornerRadii?.toList() ?: d.cornerRadius})"
    is StateListDrawable -> (0 until d.stateCount).joinToString(", ", "StateListDrawable(", ")") {
      val states = d.getStateSet(it).map { id -> if (id == android.R.attr.state_activated) "activated" else "$id" }
      "$states ${drawable(d.getStateDrawable(it)!!)}"
    }
    // Robolectric's legacy graphics keep no pixels, so a bitmap shows by its size only.
    is BitmapDrawable -> "BitmapDrawable(${d.bitmap.width}x${d.bitmap.height})"
    else -> d.javaClass.simpleName
  }
}
