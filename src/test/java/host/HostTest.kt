package host

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Base of the module tests: an Expo host whose printed answer to one calls line [run] returns. */
abstract class HostTest {
  private val buf = ByteArrayOutputStream()
  protected val host by lazy { ExpoHost(PrintStream(buf, true)) }

  /** What the host printed for [line], without the echo of the line itself. */
  protected fun run(line: String): String {
    buf.reset()
    host.run(line)
    return buf.toString().lines().drop(1).joinToString("\n").trim()
  }
}
