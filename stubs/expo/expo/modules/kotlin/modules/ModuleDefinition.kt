/*
 * Stand-in for the Expo runtime (a host program): the definition DSL that a module's definition()
 * builds, in the argument forms that this app's modules use, and the entry points that a host
 * uses to run it. It runs the modules' own bodies and answers nothing itself.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

// A lambda without parameters matches both the 0- and the 1-argument form; the forms with
// arguments take low priority, so it picks the 0-argument one.
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  /** A Function or AsyncFunction: its parameter classes and its body over converted arguments. */
  class Entry(val async: Boolean, val types: List<Class<*>>, val body: (List<Any?>) -> Any?)

  var name: String? = null
    private set
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, Entry>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = Entry(async, types, body)
  }

  fun <R> Function(name: String, body: () -> R) = add(name, false, listOf()) { body() }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0> Function(name: String, noinline body: (P0) -> R) =
    add(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0, reified P1> Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, false, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, false, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java, P4::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, true, listOf()) { body() }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(P0::class.java, P1::class.java, P2::class.java)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun create() = onCreate()

  fun destroy() = onDestroy()

  /**
   * Calls a function as JS would: numbers are converted to the declared parameter type, and a
   * trailing Promise parameter receives [promise]. A Function's value is returned; an
   * AsyncFunction without a Promise resolves with its value, and one that throws rejects.
   */
  fun call(function: String, args: List<Any?>, promise: Promise): Any? {
    val entry = functions[function] ?: throw IllegalArgumentException("no function $function in $name")
    val takesPromise = entry.types.lastOrNull() == Promise::class.java
    val jsArity = entry.types.size - if (takesPromise) 1 else 0
    require(args.size == jsArity) { "$name.$function takes $jsArity arguments, got ${args.size}" }
    val converted = args.mapIndexed { i, arg -> convert(arg, entry.types[i]) } + if (takesPromise) listOf(promise) else listOf()
    if (!entry.async) return entry.body(converted)
    try {
      val value = entry.body(converted)
      if (!takesPromise) promise.resolve(value)
    } catch (e: Throwable) {
      promise.reject("ERR_${e.javaClass.simpleName}", e.message, e)
    }
    return null
  }

  private fun convert(arg: Any?, type: Class<*>): Any? = when {
    arg !is Number -> arg
    type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> arg.toInt()
    type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> arg.toDouble()
    else -> arg
  }
}
