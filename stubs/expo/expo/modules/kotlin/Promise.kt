/*
 * Stand-in for the Expo runtime (a host program, not served by any registry here): the promise
 * that an AsyncFunction settles. The host that calls the function implements it.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
