/*
 * Example: the Expo host's part for the app's native modules, on Robolectric with the app's own
 * manifest and resources. It reads expo-module.config.json, creates each module with an
 * AppContext (the application, a current activity, an event sink that prints), runs OnCreate and
 * then takes JS-style calls, one a line:
 *
 *   Module function [JSON arguments]       a call, as JS makes it through the module's definition
 *   Module function [JSON arguments] &     the same, not waited for (its result prints when it settles)
 *   @directive ...                         the phone's or another app's part (see [directive])
 *   # ...                                  a comment
 *
 * It prints each return value, resolution, rejection and event in the order they happen. The
 * phone's clock (Robolectric's) starts as on a phone that has been up for an hour and moves on with
 * the time that the run spends, as a real phone's would. Start: see the README. Not a test; it
 * holds no class that the app itself should hold.
 */
package host

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ExpoHost(private val out: PrintStream) {
  private var clockRead = System.nanoTime().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1)) }
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val modules = LinkedHashMap<String, ModuleDefinition>()
  private val pending = mutableListOf<Call>()
  private val logTags = mutableSetOf<String>()
  private var logsShown = 0

  init {
    val config = JSONObject(File("expo-module.config.json").readText())
    val classes = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(app, activity) { name, body -> print("event $name ${json(body)}") }
      val definition = module.definition()
      modules[definition.name!!] = definition
      definition.create()
    }
  }

  @Synchronized
  fun print(text: String) = out.println(text)

  /** Runs one line of the calls input. */
  fun run(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return print(line)
    print("> $text")
    try {
      tick()
      if (text.startsWith("@")) {
        val words = text.substring(1).split(Regex("\\s+"))
        directive(words[0], words.drop(1))
      } else {
        val background = text.endsWith("&")
        val parts = text.removeSuffix("&").trim().split(Regex("\\s+"), limit = 3)
        val args = fromJson(JSONArray(parts.getOrElse(2) { "[]" })) as List<Any?>
        call(parts[0], parts[1], args, background)
      }
    } catch (e: Throwable) {
      print("thrown ${e.javaClass.simpleName}: ${e.message}")
    }
    printLogs()
  }

  /** Calls a function as JS would; an AsyncFunction is waited for unless [background]. */
  fun call(module: String, function: String, args: List<Any?>, background: Boolean = false) {
    val definition = modules[module] ?: throw IllegalArgumentException("no module $module")
    val call = Call("$module.$function", background)
    synchronized(pending) { pending += call }
    val value = definition.call(function, args, call)
    if (!definition.functions.getValue(function).async) {
      synchronized(pending) { pending -= call }
      print("returned ${json(value)}")
    } else if (!background) {
      await(listOf(call))
    }
  }

  /** Runs the main looper until the calls have settled, or 30 s have passed. */
  fun await(calls: List<Call>) {
    val deadline = System.currentTimeMillis() + 30_000
    while (calls.any { !it.settled } && System.currentTimeMillis() < deadline) {
      tick()
      Thread.sleep(5)
    }
    calls.filter { !it.settled }.forEach { print("${it.label} still pending") }
  }

  /** Moves the phone's clock on by the time spent since it last moved and runs what fell due. */
  private fun tick(extra: Duration = Duration.ZERO) {
    val now = System.nanoTime()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockRead) + extra)
    clockRead = now
  }

  /**
   * The parts that the phone or another app plays:
   * - `@wait`: waits for the calls started with `&`.
   * - `@idle SECONDS`: the phone is left alone for so long; its clock moves on at once.
   * - `@log TAG...`: after each line, prints what was logged under these tags.
   * - `@install PACKAGE` / `@uninstall PACKAGE`: an app present on the phone, or not.
   * - `@network mobile|none`: the phone's active network (OneLoginPhone).
   * - `@authpage`: prints what the sign-in SDK's stand-in holds of the auth page (OneLoginPhone).
   * - `@meta PACKAGE KEY VALUE`: a meta-data value of an installed package, as the package manager
   *   returns it (a number goes in as an int).
   * - `@wechat login ERRCODE [CODE [STATE]]` / `@wechat pay ERRCODE`: WeChat's answer ([WeChatApp]).
   * - `@bugly KEY...`: what the Bugly SDK's own getters answer (see [BuglyProbe]).
   */
  fun directive(name: String, args: List<String>) {
    when (name) {
      "wait" -> await(synchronized(pending) { pending.toList() })
      "idle" -> tick(Duration.ofMillis((args[0].toDouble() * 1000).toLong()))
      "log" -> logTags += args
      "install" -> shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
          packageName = args[0]
          applicationInfo = ApplicationInfo().apply { packageName = args[0] }
        },
      )
      "uninstall" -> shadowOf(app.packageManager).deletePackage(args[0])
      "network" -> OneLoginPhone.network(app, args[0])
      "authpage" -> OneLoginPhone.authPage(app).forEach(::print)
      "meta" -> shadowOf(app.packageManager).getInternalMutablePackageInfo(args[0]).applicationInfo!!.run {
        metaData = (metaData ?: Bundle()).apply { args[2].toIntOrNull()?.let { putInt(args[1], it) } ?: putString(args[1], args[2]) }
      }
      "wechat" -> WeChatApp.answer(app, args)
      "bugly" -> print(BuglyProbe.describe(app, args))
      else -> throw IllegalArgumentException("no directive @$name")
    }
  }

  private fun printLogs() {
    val logs = ShadowLog.getLogs()
    logs.drop(logsShown).filter { it.tag in logTags }.forEach {
      print("log ${"??VDIWEA".getOrElse(it.type) { '?' }}/${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: ""))
    }
    logsShown = logs.size
  }

  /** The promise that the host hands an AsyncFunction; it prints how the call settled. */
  inner class Call(val label: String, private val background: Boolean) : Promise {
    @Volatile var settled = false

    override fun resolve(value: Any?) = settle("resolved ${json(value)}")

    override fun reject(code: String, message: String?, cause: Throwable?) = settle("rejected $code: $message")

    private fun settle(text: String) {
      synchronized(pending) { pending -= this }
      print(if (settled) "$label settled again: $text" else if (background) "$label $text" else text)
      settled = true
    }
  }

  /** Runs the host inside Robolectric's sandbox, as the app's process. */
  @RunWith(RobolectricTestRunner::class)
  class Run {
    @Test
    fun run() {
      LegacyStorageSeed.write(RuntimeEnvironment.getApplication())
      val host = ExpoHost(System.out)
      val calls = System.getProperty("calls", "-")
      val input = if (calls == "-") System.`in`.bufferedReader() else File(calls).bufferedReader()
      input.useLines { lines -> lines.forEach(host::run) }
      host.directive("wait", listOf())
      host.modules.values.forEach { it.destroy() }
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(Run::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** JS values from their JSON text: objects as maps, arrays as lists. */
    fun fromJson(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is Boolean, is Number -> value.toString()
      else -> json(value.toString())
    }
  }
}
