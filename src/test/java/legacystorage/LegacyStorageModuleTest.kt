/*
 * Seeds old app storage through LegacyStorageSeed, then runs LegacyStorageProbe's inspect and
 * readAllowedValues and parses their resolved JSON. The storage is SharedPreferences files and
 * SQLite key/value tables under the files dir. inspect is expected to describe each store by id,
 * format and allow-listed keys, giving byte length, checksum and type but never a value.
 * readAllowedValues returns allow-listed keys only, each unwrapped from its JSON wrapper.
 */
package legacystorage

import host.HostTest
import host.LegacyStorageSeed
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyStorageModuleTest : HostTest() {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * The keys are wrapped in a list and element 0 is taken back out, which yields the keys'
   * JSONArray. For example, read("a", "b") sends the line readAllowedValues [["a","b"]].
   */
  private fun read(vararg keys: String) =
    run("LegacyStorageProbe readAllowedValues [${JSONArray(listOf(keys.toList()))[0]}]")

  /**
   * Writes the rows into a table kv with columns key and value, in a database at path under
   * filesDir.
   */
  private fun db(path: String, vararg rows: Pair<String, Any>) =
    LegacyStorageSeed.sqlite(File(app.filesDir, path), "kv", "key", "value", *rows)

  @Test
  fun inspectDescribesEachStoreWithoutValues() {
    LegacyStorageSeed.prefs(app, "pdr", "app_login_phone" to "13800000000", "not_allowed" to "x")
    LegacyStorageSeed.prefs(app, "settings", "app_has_login" to true)
    db("apps/A/ls.db", "app_has_login" to 1)
    val out = run("LegacyStorageProbe inspect []")
    // The stored phone number must not appear anywhere in the output.
    assertFalse(out.contains("13800000000"))
    val stores = JSONArray(out.removePrefix("resolved "))
    assertEquals(4, stores.length())
    val pdr = stores.getJSONObject(0)
    assertEquals("shared_preferences:pdr", pdr.getString("id"))
    val phone = pdr.getJSONArray("keys").getJSONObject(0)
    // not_allowed is left out, so only the one allow-listed key remains.
    assertEquals(1, pdr.getJSONArray("keys").length())
    assertEquals("app_login_phone", phone.getString("key"))
    // 11 is the length of the 11-digit phone value.
    assertEquals(11, phone.getInt("byteLength"))
    assertEquals("359ea74a80a5", phone.getString("checksum"))
    assertFalse(stores.getJSONObject(1).has("keys"))
    assertEquals("dcloud-apps", stores.getJSONObject(2).getString("format"))
    val sqlite = stores.getJSONObject(3).getJSONArray("keys").getJSONObject(0)
    // The SQLite integer 1 is reported as type boolean.
    assertEquals("boolean", sqlite.getString("type"))
  }

  @Test
  fun readAllowedValuesKeepsToTheAllowList() {
    LegacyStorageSeed.prefs(app, "__UNI__X", "app_has_login" to true, "not_allowed" to "x")
    assertEquals("resolved {\"app_has_login\":true}", read("app_has_login", "not_allowed"))
    // An empty key list resolves to an empty object.
    assertEquals("resolved {}", run("LegacyStorageProbe readAllowedValues [[]]"))
  }

  @Test
  fun firstSourceWinsAndValuesAreUnwrapped() {
    LegacyStorageSeed.prefs(
      app, "weex_a",
      "app_login_phone" to "{\"v\":\"139\"}",
      "blob" to "[{\"k\":\"flashcard_recent_theme\",\"v\":\"ocean\"}]",
    )
    // b.db is seeded before a.db.
    db("apps/b.db", "app_login_phone" to "150", "app_has_login" to 0, "app_quiz_show_structure" to 1, "app_setting_speech_speed" to 5)
    db("apps/a.db", "app_has_login" to 1, "app_auth_token" to "{\"value\":null,\"d\":\"t\"}")
    val values = JSONObject(
      read("app_login_phone", "flashcard_recent_theme", "app_has_login", "app_quiz_show_structure", "app_setting_speech_speed", "app_auth_token")
        .removePrefix("resolved "),
    )
    assertEquals("139", values.get("app_login_phone"))
    assertEquals("ocean", values.get("flashcard_recent_theme"))
    // app_has_login comes from a.db's 1 and not b.db's 0, so a.db is read first even though it was
    // seeded second. The same way, the prefs value "139" beats b.db's "150".
    assertEquals(true, values.get("app_has_login"))
    assertEquals(true, values.get("app_quiz_show_structure"))
    // The integer 5 comes back as the double 5.0.
    assertEquals(5.0, values.get("app_setting_speech_speed"))
    // The wrapper's "value" is null, so "d" gives the value.
    assertEquals("t", values.get("app_auth_token"))
  }
}
