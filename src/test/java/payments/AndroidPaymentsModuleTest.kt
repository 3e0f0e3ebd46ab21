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
    run("@meta com.dorrinor.bellelix bellelix.payments.alipay.environment sandbox")
    assertEquals("resolved false", alipayInstalled())
    run("@install com.eg.android.AlipayGphoneRC")
    assertEquals("resolved true", alipayInstalled())
  }

  @Test
  fun oneAlipayPaymentAtATime() {
    run("AndroidPayments payAlipay [\"app_id=1&sign=a\"] &")
    assertEquals("rejected payment_busy: 请返回应用后查询原订单", run("AndroidPayments payAlipay [\"app_id=1&sign=b\"]"))
    val status = run("@wait")
    assertNotEquals("AndroidPayments.payAlipay resolved \"8000\"", status)
    assertEquals(true, status.startsWith("AndroidPayments.payAlipay resolved \""))
    assertNotEquals("rejected payment_busy: 请返回应用后查询原订单", run("AndroidPayments payAlipay [\"app_id=1&sign=c\"]"))
  }
}
