/*
 * Example data: the legacy storage that an earlier (uni-app) install left in the app's data
 * folder, written with the platform's own APIs before the Expo host example takes its calls.
 */
package host

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Run.run calls write before it builds ExpoHost, so this data is already on disk when each
 * module's OnCreate runs.
 */
object LegacyStorageSeed {
  fun write(context: Context) {
    // One preferences file can mix types: the Boolean goes in through putBoolean and the JSON text
    // as a plain string.
    prefs(context, "pdr", "app_has_login" to true, "app_login_phone" to "{\"v\":\"13800000000\"}", "not_allowed" to "x")
    prefs(
      context, "__UNI__A1B2C3D",
      "app_user_profile" to "{\"name\":\"Li\",\"nested\":{\"key\":\"app_setting_speech_speed\",\"value\":1.25}}",
    )
    // The whole list of {k, v} records is stored as one string value under the single key storage.
    prefs(context, "uni_storage", "storage" to "[{\"k\":\"flashcard_recent_theme\",\"v\":\"ocean\"}]")
    prefs(context, "weex_cache", "app_settings_sound_fx" to false)
    // Not platform-named: listed, never read.
    prefs(context, "settings", "app_auth_token" to "never-read")

    // The webview and databases paths hang off dataDir, while ls.db below lives under filesDir.
    val data = File(context.applicationInfo.dataDir)
    // The value column has no declared type, so 0, 1 and 5 stay integers and the JSON text stays
    // text.
    sqlite(
      File(context.filesDir, "apps/__UNI__A1B2C3D/localstorage/ls.db"), "ItemTable", "key", "value",
      "app_has_login" to 0, "app_quiz_show_structure" to 1, "app_setting_phonetic_mode" to 5,
      "app_auth_token" to "{\"value\":\"tok-123\"}", "not_allowed" to "y",
    )
    sqlite(
      File(data, "app_webview/Default/webstorage.db"), "kv", "k", "v",
      "app_legal_consent_agreed_v1" to 1, "flashcard_recent_handbook" to "{\"data\":{\"id\":7}}",
    )
    sqlite(File(data, "databases/legacy.db"), "storage", "name", "val", "app_setting_show_chinese_meaning" to 0)
  }

  /**
   * Only Boolean and Int keep their type; any other value, a Double such as 1.25 for example, is
   * stored as its toString text.
   */
  fun prefs(context: Context, name: String, vararg values: Pair<String, Any>) {
    val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
    values.forEach { (key, value) ->
      when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        else -> editor.putString(key, value.toString())
      }
    }
    // commit writes synchronously, so the file is complete before write returns.
    editor.commit()
  }

  /**
   * Table and column names are quoted into the SQL text, while the rows are bound as ? arguments;
   * a second run appends every row again, since no key is unique.
   */
  fun sqlite(file: File, table: String, keyColumn: String, valueColumn: String, vararg rows: Pair<String, Any>) {
    // openOrCreateDatabase creates the file but not its missing folders.
    file.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL("CREATE TABLE IF NOT EXISTS \"$table\" (\"$keyColumn\" TEXT, \"$valueColumn\")")
      rows.forEach { (key, value) -> db.execSQL("INSERT INTO \"$table\" VALUES (?, ?)", arrayOf(key, value)) }
    }
  }
}
