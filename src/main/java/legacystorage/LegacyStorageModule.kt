/*
 * Exposes two async calls to JavaScript that search the app's own preference files and SQLite
 * databases for a fixed allow-list of keys. `inspect` describes each store it finds and, for each
 * allowed key present, gives its type, byte length and a short SHA-256 prefix instead of its
 * value. `readAllowedValues` returns the actual values for the requested allowed keys. It reads
 * platform-named preference files first and SQLite key-value tables second, and the first source
 * that yields a key wins. JSON text inside stored values is walked to a bounded depth and breadth
 * to find keys nested in it. Every call reads storage afresh; the only shared state is the
 * constants in the companion object.
 */
package legacystorage

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LegacyStorageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LegacyStorageProbe")

    AsyncFunction("inspect") {
      // With no React context this returns an empty list instead of failing.
      appContext.reactContext?.let { context -> collectEntries(context) } ?: emptyList<Map<String, Any>>()
    }

    AsyncFunction("readAllowedValues") { requestedKeys: List<String> ->
      val context = appContext.reactContext ?: return@AsyncFunction emptyMap<String, Any>()
      // Requested keys outside ALLOWED_KEYS are dropped silently and duplicates collapse; an empty
      // set makes both readers return empty maps.
      val requested = requestedKeys.filter { ALLOWED_KEYS.contains(it) }.toSet()
      // Insertion order is kept, so keys found in preferences come first, followed by keys from
      // databases in file order.
      val values = linkedMapOf<String, Any>()

      readSharedPrefsValues(context, requested).forEach { (key, value) ->
        if (!values.containsKey(key)) {
          values[key] = value
        }
      }
      // Files arrive sorted by name, so if a key appears in two databases, the one whose file name
      // sorts first supplies the value.
      listStorageFiles(context).forEach { file ->
        readSqliteValues(file, requested).forEach { (key, value) ->
          if (!values.containsKey(key)) {
            values[key] = value
          }
        }
      }

      values
    }
  }

  /**
   * Searches three directories up to depth 8 for files with a SQLite header, removes duplicate
   * paths, sorts by file name rather than path and keeps at most 40; for example, 50 matches leave
   * the first 40 by name.
   */
  private fun listStorageFiles(context: Context): List<File> {
    val root = context.filesDir
    val dataDir = File(context.applicationInfo.dataDir)
    val candidates = listOf(
      File(root, "apps"),
      File(dataDir, "app_webview"),
      File(dataDir, "databases")
    ).filter { it.exists() }
    val files = candidates.flatMap { candidate ->
      candidate.walk()
        .maxDepth(8)
        .filter { file -> isRegularSqliteFile(file) }
        .toList()
    }
    return files
      .distinctBy { it.absolutePath }
      .sortedBy { it.name }
      .take(40)
  }

  private fun describeStore(
    id: String,
    kind: String,
    byteLength: Long,
    format: String,
    entries: List<Map<String, Any>>
  ): Map<String, Any> {
    val item = mutableMapOf<String, Any>(
      "id" to id,
      "kind" to kind,
      "byteLength" to byteLength,
      "format" to format
    )
    // Consumers must treat a missing "keys" field as meaning no allowed key was found.
    if (entries.isNotEmpty()) {
      item["keys"] = entries
    }
    return item
  }

  private fun buildEntries(values: Map<String, Any>): List<Map<String, Any>> {
    // Output follows ALLOWED_KEYS order, not map order, and carries only metadata, never the value
    // itself; the checksum is taken over the value's string form.
    return ALLOWED_KEYS
      .mapNotNull { key ->
        val value = values[key] ?: return@mapNotNull null
        mapOf(
          "key" to key,
          "type" to typeName(value),
          "byteLength" to byteLength(value),
          "checksum" to sha256Prefix(asString(value))
        )
      }
  }

  /**
   * JSON objects and arrays are flattened to their JSON text; JSON null and any other type become
   * null, which callers treat as "not found".
   */
  private fun normalizeValue(value: Any?): Any? {
    return when (value) {
      null, JSONObject.NULL -> null
      is Boolean, is Number, is String -> value
      is JSONObject, is JSONArray -> value.toString()
      else -> null
    }
  }

  private fun normalizeStored(value: Any): Any {
    // Callers only pass primitives here; a ByteArray is not a String, so it comes back unchanged.
    return resolveStoredValue(if (isPrimitiveValue(value)) value else value.toString()) ?: value
  }

  /**
   * A string holding a JSON object is replaced by its first `value`, `val`, `v`, `data` or `d` field;
   * anything else is returned unchanged.
   */
  private fun resolveStoredValue(raw: Any?): Any? {
    if (raw is String) {
      // "{\"v\":3}" yields 3, while "{\"other\":1}" finds no wrapper field, so the original string
      // is kept.
      parseEmbeddedJson(raw)?.let { return it }
    }
    return raw
  }

  private fun parseEmbeddedJson(raw: String): Any? {
    val trimmed = raw.trim()
    // Text over 65,536 characters, or text not starting with "{" (JSON arrays included), is never
    // unwrapped.
    if (trimmed.length > 65_536 || !trimmed.startsWith("{")) {
      return null
    }

    return try {
      extractValue(JSONObject(trimmed))
    } catch (_: Throwable) {
      null
    }
  }

  private fun extractValue(payload: JSONObject): Any? {
    val wrappedKeys = listOf("value", "val", "v", "data", "d")
    // Order matters, and null fields fall through: {"value":null,"d":"x"} yields "x".
    for (name in wrappedKeys) {
      if (payload.has(name)) {
        normalizeValue(payload.opt(name))?.let { return it }
      }
    }
    return null
  }

  /**
   * Depth grows by one when text is parsed, so an object embedded as a JSON string sits one level
   * deeper than the same object nested directly.
   */
  private fun walkJsonText(text: String, allowedKeys: Set<String>, result: MutableMap<String, Any>, depth: Int) {
    val trimmed = text.trim()
    if (trimmed.length > 65_536) {
      return
    }
    if (trimmed.isEmpty()) {
      return
    }

    try {
      if (trimmed.startsWith("{")) {
        walkJsonObject(JSONObject(trimmed), allowedKeys, result, depth + 1)
        return
      }
      if (trimmed.startsWith("[")) {
        walkJsonArray(JSONArray(trimmed), allowedKeys, result, depth + 1)
      }
    } catch (_: Throwable) {
      return
    }
  }

  private fun walkJsonArray(array: JSONArray, allowedKeys: Set<String>, result: MutableMap<String, Any>, depth: Int) {
    // Starting from a top-level string, objects at depths 1 to 4 are searched and the fifth level
    // is skipped.
    if (depth > 4) return
    // Only the first 80 elements of an array are examined.
    for (index in 0 until minOf(array.length(), 80)) {
      walkJsonValue(array.opt(index), allowedKeys, result, depth + 1)
    }
  }

  private fun walkJsonValue(value: Any?, allowedKeys: Set<String>, result: MutableMap<String, Any>, depth: Int) {
    when (value) {
      is JSONObject -> walkJsonObject(value, allowedKeys, result, depth)
      is JSONArray -> walkJsonArray(value, allowedKeys, result, depth)
      is String -> walkJsonText(value, allowedKeys, result, depth)
    }
  }

  private fun walkJsonObject(
    payload: JSONObject,
    allowedKeys: Set<String>,
    result: MutableMap<String, Any>,
    depth: Int
  ) {
    if (depth > 4) return

    // Direct property matches never overwrite a key already in result, so the first find wins.
    for (key in allowedKeys) {
      if (!result.containsKey(key) && payload.has(key)) {
        normalizeValue(payload.opt(key))?.let { result[key] = it }
      }
    }

    // Entries shaped like {"key": ..., "value": ...}
    var nestedKey: String? = null
    // optString gives the field's text, so only a field whose text equals an allowed key marks
    // this object as a key/value entry.
    for (name in listOf("key", "name", "k")) {
      val candidate = payload.optString(name, "")
      if (allowedKeys.contains(candidate)) {
        nestedKey = candidate
        break
      }
    }
    if (nestedKey != null && !result.containsKey(nestedKey)) {
      var nestedValue: Any? = null
      // Unlike extractValue, "d" is not checked here, and the value is not unwrapped further;
      // {"key":"app_has_login","value":true} stores true.
      for (name in listOf("value", "val", "v", "data")) {
        val candidate = normalizeValue(payload.opt(name))
        if (candidate != null) {
          nestedValue = candidate
          break
        }
      }
      if (nestedValue != null) {
        result[nestedKey] = nestedValue
      }
    }

    var visited = 0
    val keys = payload.keys()
    // At most 80 properties are visited per object, in the order JSONObject yields them.
    while (keys.hasNext() && visited < 80) {
      walkJsonValue(payload.opt(keys.next()), allowedKeys, result, depth + 1)
      visited++
    }
  }

  private fun collectFromValue(value: Any?, allowedKeys: Set<String>, result: MutableMap<String, Any>, depth: Int) {
    if (value == null || depth > 4) return

    // Numbers and booleans have no nested content to search; only strings and string sets are
    // walked.
    when (value) {
      is String -> walkJsonText(value, allowedKeys, result, depth)
      is Set<*> -> value
        .filterIsInstance<String>()
        .take(80)
        .forEach { walkJsonText(it, allowedKeys, result, depth + 1) }
    }
  }

  private fun filterValues(values: Map<String, Any?>, allowedKeys: Set<String>): Map<String, Any> {
    if (allowedKeys.isEmpty()) {
      return emptyMap<String, Any>()
    }

    val found = mutableMapOf<String, Any>()

    values.forEach { (key, value) ->
      if (allowedKeys.contains(key) && value != null && isPrimitiveValue(value)) {
        found[key] = normalizeStored(value)
      }
      collectFromValue(value, allowedKeys, found, 0)
    }

    return found
  }

  private fun readSharedPrefsValues(context: Context, allowedKeys: Set<String>): Map<String, Any> {
    val values = mutableMapOf<String, Any>()
    val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
    // listFiles returns null when the directory is missing, leaving the map empty; the file order
    // is not sorted here, so the first file in that order supplies a shared key.
    prefsDir.listFiles()
      ?.filter { it.extension == "xml" && isPlatformPrefsName(it.nameWithoutExtension) }
      ?.forEach { file ->
        val prefs = context.getSharedPreferences(file.nameWithoutExtension, Context.MODE_PRIVATE)
        filterValues(prefs.all, allowedKeys).forEach { (key, value) ->
          if (!values.containsKey(key)) {
            values[key] = value
          }
        }
      }
    return values
  }

  private fun readSqliteValues(file: File, allowedKeys: Set<String>): Map<String, Any> {
    if (allowedKeys.isEmpty()) {
      return emptyMap<String, Any>()
    }

    val values = mutableMapOf<String, Any>()
    // Databases that fail to open read-only, for example corrupt or locked files, contribute
    // nothing.
    val db = runCatching {
      SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
    }.getOrNull()

    if (db == null) {
      return values
    }

    try {
      listTableNames(db).forEach { table ->
        val columns = findKeyValueColumns(db, table) ?: return@forEach
        // Identifiers are quoted and keys are bound as parameters, one placeholder per key: three
        // keys give IN (?,?,?).
        val query = "SELECT ${quoteIdentifier(columns.first)}, ${quoteIdentifier(columns.second)} " +
          "FROM ${quoteIdentifier(table)} WHERE ${quoteIdentifier(columns.first)} IN (${allowedKeys.joinToString(",") { "?" }})"

        db.rawQuery(query, allowedKeys.toTypedArray()).use { cursor ->
          while (cursor.moveToNext()) {
            val key = cursor.getString(0) ?: continue
            if (ALLOWED_KEYS.contains(key) && !values.containsKey(key)) {
              // The first non-null row per key wins; a row whose value reads as null does not
              // block a later row with the same key.
              readCursorValue(cursor, 1)?.let { values[key] = it }
            }
          }
        }
      }
    } catch (_: Throwable) {
      // Unreadable database; keep the values collected so far.
    } finally {
      // Errors while closing are ignored so the collected values are still returned.
      runCatching { db.close() }
    }

    return values
  }

  private fun readCursorValue(cursor: Cursor, index: Int): Any? {
    val raw: Any? = when (cursor.getType(index)) {
      Cursor.FIELD_TYPE_NULL -> null
      // 0 and 1 are read as booleans, other integers as numbers
      Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index).let {
        // 0 becomes false and 1 becomes true, while 5 becomes 5.0.
        if (it == 0L) false else if (it == 1L) true else it.toDouble()
      }
      Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
      Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
      // A BLOB is decoded as UTF-8 and then treated like a string, including JSON unwrapping.
      Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)?.toString(Charsets.UTF_8)
      else -> null
    }
    return raw?.let { resolveStoredValue(it) }
  }

  private fun findKeyValueColumns(db: SQLiteDatabase, table: String): Pair<String, String>? {
    val columns = mutableListOf<String>()
    db.rawQuery("PRAGMA table_info(${quoteIdentifier(table)})", emptyArray()).use { cursor ->
      while (cursor.moveToNext()) {
        // In the table_info result, column 1 is the column name.
        cursor.getString(1)?.let { columns.add(it) }
      }
    }

    // Matching ignores case; if two columns differ only in case, the last one listed is kept.
    val byLower = columns.associateBy { it.lowercase(Locale.ROOT) }
    // A table missing either a key-like or a value-like column returns null and is skipped by the
    // caller.
    val keyColumn = listOf("key", "name", "k").firstNotNullOfOrNull { byLower[it] } ?: return null
    val valueColumn = listOf("value", "val", "v").firstNotNullOfOrNull { byLower[it] } ?: return null

    return keyColumn to valueColumn
  }

  private fun listTableNames(db: SQLiteDatabase): List<String> {
    val names = mutableListOf<String>()
    db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", emptyArray()).use { cursor ->
      while (cursor.moveToNext()) {
        val name = cursor.getString(0) ?: continue
        // SQLite's internal sqlite_ tables are excluded.
        if (!name.startsWith("sqlite_")) {
          names.add(name)
        }
      }
    }
    return names
  }

  private fun quoteIdentifier(identifier: String): String {
    // Embedded quotes are doubled: a"b becomes "a""b".
    return "\"${identifier.replace("\"", "\"\"")}\""
  }

  private fun isPrimitiveValue(value: Any?): Boolean {
    // A ByteArray counts as primitive, so it is stored directly instead of being converted to
    // text.
    return value is Boolean || value is Number || value is String || value is ByteArray
  }

  private fun byteLength(value: Any): Int {
    return when (value) {
      is ByteArray -> value.size
      else -> asString(value).toByteArray(Charsets.UTF_8).size
    }
  }

  private fun typeName(value: Any): String {
    return when (value) {
      is Boolean -> "boolean"
      is Number -> "number"
      is ByteArray -> "bytes"
      else -> "string"
    }
  }

  private fun asString(value: Any): String {
    return when (value) {
      is String -> value
      is ByteArray -> String(value, Charsets.UTF_8)
      else -> value.toString()
    }
  }

  private fun sha256Prefix(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // 12 hex characters correspond to the first 6 digest bytes.
    return digest.joinToString("") { "%02x".format(it) }.take(12)
  }

  private fun directorySize(directory: File): Long {
    // The whole tree is summed, with no depth limit.
    return directory.walk()
      .filter { isRegularFile(it) }
      .sumOf { it.length() }
  }

  private fun collectEntries(context: Context): List<Map<String, Any>> {
    val entries = mutableListOf<Map<String, Any>>()
    val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
    // Every file in the directory is listed, but only platform-named XML files are opened; the
    // rest are described without keys.
    prefsDir.listFiles()
      ?.filter { it.isFile }
      ?.sortedBy { it.name }
      ?.forEach { file ->
        val isPlatformPrefs = file.extension == "xml" && isPlatformPrefsName(file.nameWithoutExtension)
        val storedValues = if (isPlatformPrefs) {
          val prefs = context.getSharedPreferences(file.nameWithoutExtension, Context.MODE_PRIVATE)
          filterValues(prefs.all, ALLOWED_KEYS)
        } else {
          emptyMap<String, Any>()
        }
        entries.add(
          describeStore(
            "shared_preferences:${file.nameWithoutExtension}",
            "shared_preferences",
            file.length(),
            "android-xml",
            buildEntries(storedValues)
          )
        )
      }

    val appDir = File(context.filesDir, "apps")
    if (appDir.exists()) {
      // The apps directory is reported only by its total size, with no key entries.
      entries.add(
        describeStore(
          "web_storage:app",
          "web_storage",
          directorySize(appDir),
          "dcloud-apps",
          emptyList()
        )
      )
    }

    listStorageFiles(context).forEach { file ->
      val id = "web_storage:${sha256Prefix("${file.name}:${file.length()}")}"
      val storedValues = readSqliteValues(file, ALLOWED_KEYS)
      entries.add(
        describeStore(
          id,
          "web_storage",
          file.length(),
          "sqlite-key-value",
          buildEntries(storedValues)
        )
      )
    }

    return entries
  }

  companion object {
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray()

    /**
     * Neither exposed call ever returns a key outside this set.
     */
    private val ALLOWED_KEYS = setOf(
      "app_auth_token",
      "app_has_login",
      "app_login_phone",
      "app_user_profile",
      "app_legal_consent_agreed_v1",
      "flashcard_recent_theme",
      "flashcard_recent_handbook",
      "app_setting_show_structure",
      "app_setting_show_phonetic",
      "app_setting_phonetic_mode",
      "app_setting_speech_speed",
      "app_setting_show_chinese_meaning",
      "app_quiz_show_structure",
      "app_quiz_phonetic_mode",
      "app_settings_sound_fx"
    )

    /**
     * Only preference files whose names match these patterns are opened and read.
     */
    private fun isPlatformPrefsName(name: String): Boolean {
      return name == "pdr" ||
        name.startsWith("__UNI_") ||
        name.startsWith("uni_") ||
        name.startsWith("weex", ignoreCase = true)
    }

    private fun isSqliteFile(file: File): Boolean {
      // Empty files and files over 32 MiB (33,554,432 bytes) are rejected before any read.
      if (file.length() <= 0 || file.length() > 33_554_432) return false

      val name = file.name.lowercase(Locale.ROOT)
      // WAL, shared-memory and journal companion files are skipped even though they sit beside the
      // databases.
      if (name.endsWith("-wal") || name.endsWith("-shm") || name.endsWith("-journal")) return false

      // A short read or any I/O error counts as not SQLite.
      return runCatching {
        val header = ByteArray(SQLITE_HEADER.size)
        FileInputStream(file).use { stream ->
          stream.read(header) == header.size && header.contentEquals(SQLITE_HEADER)
        }
      }.getOrDefault(false)
    }

    private fun isRegularSqliteFile(file: File): Boolean =
      file.isFile && isSqliteFile(file)

    private fun isRegularFile(file: File): Boolean =
      file.isFile
  }
}
