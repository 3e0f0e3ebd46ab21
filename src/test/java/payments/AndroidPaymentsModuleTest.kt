/*
 * Checks AndroidPayments through the host. isInstalled("alipay") looks for the package that the
 * app's environment meta-data selects, and payAlipay lets only one payment run at a time.
 */
package payments

import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidPaymentsModuleTest : HostTest() {
  private fun alipayInstalled() = run("AndroidPayments isInstalled [\"alipay\"]")

  @Test
  fun alipayPackageFollowsTheSandboxFlag() {
    assertEquals("resolved false", alipayInstalled())
    run("@install com.eg.android.AlipayGphone")
    assertEquals("resolved true", alipayInstalled())
    // With the sandbox environment set, the ordinary package no longer counts and only
    // com.eg.android.AlipayGphoneRC does.
    run("@meta com.dorrinor.bellelix bellelix.payments.alipay.environment sandbox")
    assertEquals("resolved false", alipayInstalled())
    run("@install com.eg.android.AlipayGphoneRC")
    assertEquals("resolved true", alipayInstalled())
  }

  @Test
  fun oneAlipayPaymentAtATime() {
    // The trailing & leaves this payment pending, so the next call meets it in progress. @wait
    // then prints how it settled.
    run("AndroidPayments payAlipay [\"app_id=1&sign=a\"] &")
    assertEquals("rejected payment_busy: 请返回应用后查询原订单", run("AndroidPayments payAlipay [\"app_id=1&sign=b\"]"))
    val status = run("@wait")
    // 8000 is the module's fallback; 5000 means the SDK took the payment for a repeat, short of its pay path.
    assertEquals(false, status in listOf("8000", "5000").map { "AndroidPayments.payAlipay resolved \"$it\"" })
    assertEquals(true, status.startsWith("AndroidPayments.payAlipay resolved \""))
    // Once the first payment has settled, a new one is no longer refused as busy.
    assertNotEquals("rejected payment_busy: 请返回应用后查询原订单", run("AndroidPayments payAlipay [\"app_id=1&sign=c\"]"))
  }
}
