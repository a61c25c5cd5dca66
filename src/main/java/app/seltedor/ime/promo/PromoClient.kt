package app.seltedor.ime.promo

import android.content.Context
import android.util.Log
import app.seltedor.ime.httpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Клиент promo-манифеста.
 *
 * Проверяемое ядро (парсинг/пикинг/трекинг-URL/валидация путей) — чистые функции без
 * Android-API и сети. Поверх них — тонкие IO-обёртки (кэш манифеста/картинок в
 * filesDir/promo/, OkHttp через общий HttpClient).
 */
object PromoClient {

    /** URL манифеста. */
    private const val MANIFEST_URL = "https://promo.example/promo.json"

    /** Origin для путей вида /promo/<file>. */
    const val ORIGIN = "https://promo.example"

    /** Ключ флага саппортера в SharedPreferences kama_prefs. */
    const val KEY_IS_SUPPORTER = "is_supporter"

    private const val TIMEOUT_SECONDS = 5L
    private const val MAX_MANIFEST_BYTES = 32 * 1024L
    private const val MAX_ASSET_BYTES = 128 * 1024L

    /** Кэш с активными промо перепроверяем не чаще раза в сутки. */
    private const val REFRESH_AFTER_MS = 24 * 60 * 60 * 1000L

    /** Пустой кэш перепроверяем не чаще раза в час. */
    private const val REFRESH_AFTER_EMPTY_MS = 60 * 60 * 1000L

    /** Кэш старше двух недель не показываем. */
    private const val MAX_CACHE_AGE_MS = 14 * 24 * 60 * 60 * 1000L

    /**
     * Элемент манифеста. lang — код языка (BCP-47) или "any".
     */
    data class Item(
        val id: String,
        val format: String,
        val placement: List<String>,
        val lang: String,
        val title: String,
        val description: String,
        val action: String,
        val url: String,
        val enabled: Boolean,
        val icon: String?,
        val image: String?,
    )

    /**
     * Чистый парсер манифеста. Элементы без id или url пропускаем.
     */
    @Throws(JSONException::class)
    fun parse(json: String): List<Item> {
        val root = JSONObject(json)
        /**
         * Without "items" the result is empty. Invalid JSON still throws from the constructor
         * above.
         */
        val items = root.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Item>(items.length())
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val id = o.optString("id")
            val url = o.optString("url")
            // optString gives "" for a missing key, so such entries are dropped. Entries without a
            // placement are kept but never picked.
            if (id.isEmpty() || url.isEmpty()) continue
            val arr = o.optJSONArray("placement")
            val placement = buildList {
                if (arr != null) for (j in 0 until arr.length()) add(arr.optString(j))
            }
            out.add(
                Item(
                    id = id,
                    format = o.optString("format", "card"),
                    placement = placement,
                    lang = o.optString("lang", "any"),
                    title = o.optString("title"),
                    description = o.optString("description"),
                    action = o.optString("action"),
                    url = url,
                    enabled = o.optBoolean("enabled", true),
                    icon = o.optString("icon").ifEmpty { null },
                    image = o.optString("image").ifEmpty { null },
                ),
            )
        }
        return out
    }

    /** Включённые → фильтр плейсмента → фильтр языка (по началу BCP-47-тега) → только https-url. */
    fun pick(items: List<Item>, placement: String, uiLang: String): List<Item> {
        // "pt-BR" or "pt_BR" gives "pt". An empty uiLang gives "", so only items with lang "any"
        // pass.
        val base = uiLang.split('-', '_').firstOrNull().orEmpty().lowercase()
        return items
            .filter { it.enabled }
            .filter { placement in it.placement }
            .filter { it.lang == "any" || it.lang.lowercase() == base }
            .filter { it.url.startsWith("https://") }
    }

    /** url + трекинг-параметры from/p. */
    fun trackedUrl(item: Item): String {
        val sep = if (item.url.contains('?')) '&' else '?'
        return "${item.url}${sep}from=seltedor&p=${item.id}"
    }

    /**
     * Путь /promo/... без «..» → полный URL через ORIGIN, иначе null.
     */
    fun assetUrl(path: String): String? =
        if (path.startsWith("/promo/") && ".." !in path) "$ORIGIN$path" else null

    /** Имя файла из пути (последний сегмент) — ключ кэша. null = пусто или небезопасно. */
    fun assetFileName(path: String): String? {
        // Paths with the same last segment share one cache file.
        val name = path.substringAfterLast('/')
        if (name.isEmpty()) return null
        val ok = name.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
        return if (ok) name else null
    }

    // ── Саппортер ───────────────────────────────────────────────────────────

    fun isSupporter(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences("kama_prefs", Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_SUPPORTER, false)

    // ── Кэш на диске (filesDir/promo/): манифест + картинки ─────────────────

    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "promo").apply { mkdirs() }

    internal fun manifestFile(context: Context): File = File(dir(context), "manifest.json")

    /**
     * Показываемые промо для плейсмента: кэш (или обновлённый сейчас) + картинки,
     * уже на диске. Пустота — легитимный исход (саппортер / нет подходящих).
     */
    suspend fun load(context: Context, placement: String): List<Resolved> =
        withContext(Dispatchers.IO) {
            // Supporters return before any disk or network access.
            if (isSupporter(context)) return@withContext emptyList()
            val app = context.applicationContext
            val manifest = manifestFile(app)
            val now = System.currentTimeMillis()
            var fetchedAt = if (manifest.exists()) manifest.lastModified() else 0L

            // Пустой кэш (нет файла, нет включённых записей или не читается)
            // перепроверяем по короткому окну.
            val cachedIsEmpty = !manifest.exists() || try {
                parse(manifest.readText()).none { it.enabled }
            } catch (e: Exception) {
                Log.d(TAG, "кэш не разобрался: ${e.message}")
                true
            }

            if (needsRefresh(fetchedAt, now, cachedIsEmpty)) {
                val fresh = getCapped(MANIFEST_URL, MAX_MANIFEST_BYTES)
                if (fresh != null) {
                    try {
                        // Parse first so a malformed download throws here and never overwrites the
                        // working cache.
                        parse(String(fresh, Charsets.UTF_8)) // невалидный не затираем
                        manifest.writeBytes(fresh)
                        // Take the file's mtime rather than now, so later checks compare against
                        // the same clock that supplied fetchedAt at startup.
                        fetchedAt = manifest.lastModified()
                    } catch (e: Exception) {
                        Log.d(TAG, "манифест не разобрался: ${e.message}")
                    }
                }
            }

            // If the refresh failed, fetchedAt keeps the old mtime, so a cache older than 14 days
            // is hidden even though the file exists. The clock is read again: a manifest written
            // just now is newer than the start of this call.
            if (!manifest.exists() || !isUsable(fetchedAt, System.currentTimeMillis())) {
                return@withContext emptyList()
            }
            val picked = try {
                pick(parse(manifest.readText()), placement, Locale.getDefault().language)
            } catch (e: Exception) {
                Log.d(TAG, "кэш не разобрался: ${e.message}")
                return@withContext emptyList()
            }
            // Assets download here one after another on the IO dispatcher, each with up to two
            // attempts.
            picked.map { Resolved(it, trackedUrl(it), asset(app, it.icon), asset(app, it.image)) }
        }

    /** Выбранное промо с уже готовыми url/картинками. */
    data class Resolved(
        val item: Item,
        val url: String,
        val icon: File?,
        val image: File?,
    )

    /** Скачанный файл картинки или null (нет пути/небезопасный путь/недоступен). */
    private fun asset(app: Context, path: String?): File? {
        if (path == null) return null
        val name = assetFileName(path) ?: return null
        val url = assetUrl(path) ?: return null
        val cached = File(dir(app), name)
        /**
         * A zero-length file is treated as missing and downloaded again. An existing file is
         * reused regardless of age.
         */
        if (cached.exists() && cached.length() > 0) return cached
        val bytes = getCapped(url, MAX_ASSET_BYTES) ?: return null
        return try {
            cached.apply { writeBytes(bytes) }
        } catch (e: Exception) {
            Log.d(TAG, "картинка не записалась: ${e.message}")
            null
        }
    }

    // ── HTTP — таймаут 5с, 2 попытки, через общий HttpClient ────────────────

    /** GET с потолком размера; 2 попытки; null при любой неудаче (silent-failure). */
    private fun getCapped(url: String, maxBytes: Long): ByteArray? {
        // Attempts are 0 and 1, and only the final failure is logged.
        repeat(2) { attempt ->
            try {
                // identity — тело без сжатия, потолок считается по сырым байтам.
                val req = Request.Builder().url(url)
                    .header("Accept-Encoding", "identity")
                    .build()
                // The derived client shares the base client's setup. The timeout covers the whole
                // call, including reading the body.
                val client = httpClient.newBuilder()
                    .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body = resp.body ?: return@use
                    // contentLength() is -1 when the length is unknown, so this rejects only a
                    // declared oversize. The non-local return skips the second attempt, and use
                    // still closes the response.
                    if (body.contentLength() > maxBytes) return null
                    return body.byteStream().use { readCapped(it, maxBytes) }
                }
            } catch (e: Exception) {
                if (attempt == 1) Log.d(TAG, "запрос не удался: ${e.message}")
            }
        }
        return null
    }

    /** Чтение с потолком (защита от chunked-тела без Content-Length) → null если >max. */
    @Throws(IOException::class)
    fun readCapped(input: InputStream, maxBytes: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // With maxBytes 32768, 30000 buffered plus a full 8192 read gives 38192, so null. A
            // body of exactly maxBytes is accepted.
            if (out.size() + n > maxBytes) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Кэш годен показу: моложе двух недель. */
    fun isUsable(fetchedAtMillis: Long, now: Long): Boolean =
        fetchedAtMillis > 0 && now >= fetchedAtMillis && now - fetchedAtMillis < MAX_CACHE_AGE_MS

    /**
     * Пора перепроверить манифест. [cachedIsEmpty]=true — окно в час,
     * false (кэш с активными промо) — суточное окно.
     */
    fun needsRefresh(
        fetchedAtMillis: Long,
        now: Long,
        cachedIsEmpty: Boolean = false,
    ): Boolean {
        val window = if (cachedIsEmpty) REFRESH_AFTER_EMPTY_MS else REFRESH_AFTER_MS
        // 0 means no file. now < fetchedAt means the clock went back. Both force a refresh. An
        // empty cache fetched at T refreshes from T + 3600000 inclusive.
        return fetchedAtMillis <= 0 || now < fetchedAtMillis || now - fetchedAtMillis >= window
    }

    private const val TAG = "PromoClient"
}
