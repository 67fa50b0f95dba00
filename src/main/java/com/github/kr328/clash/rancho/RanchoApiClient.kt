/*
 * Signs a user into a Rancho panel and turns the panel's account data into a RanchoSubscription. A
 * login first picks a panel: it decrypts a remote list of panel URLs, adds the last panel that
 * worked and a built-in fallback, and probes them all. It then posts the credentials, extracts a
 * token, and fetches the subscription with that token. A refresh skips the panel lookup and reuses
 * a saved panel URL and token. Every request goes through request and requestJson, which turn
 * failures and non-2xx replies into RanchoApiException; the SharedPreferences hold only the last
 * panel that answered.
 */
package com.github.kr328.clash.rancho

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs all network work on Dispatchers.IO, so both public suspend functions can be called from the
 * main thread.
 */
internal class RanchoApiClient(private val preferences: SharedPreferences) {
    /**
     * Keeps the status code and the raw body text. The body is empty when the connection has no
     * stream to read.
     */
    private data class HttpResponse(val code: Int, val body: String)

    constructor(context: Context) : this(context.getSharedPreferences("rancho_account", Context.MODE_PRIVATE))

    suspend fun loginAndGetSubscription(email: String, password: String): RanchoSubscription =
        withContext(Dispatchers.IO) {
            val panelUrl = resolvePanelUrl()
            val loginBody = JSONObject()
                .put("email", email)
                .put("password", password)
                .toString()
            /**
             * Posts the credentials as a JSON body. requestJson throws on any non-2xx reply, so
             * the lines below only see successful logins.
             */
            val login = requestJson(panelUrl + RanchoNative.loginPath, "POST", loginBody)
            /**
             * Takes the first non-blank match anywhere in the reply, trying these names in this
             * order at each object. The value is stored without a "Bearer " prefix and is later
             * sent as the whole Authorization header.
             */
            val authorization = findFirstString(login, "auth_data", "authData", "token")
                ?.removePrefix("Bearer ")
                ?.takeIf { it.isNotBlank() }
                ?: throw RanchoApiException("登录成功，但服务器未返回账户凭证")
            fetchSubscription(panelUrl, authorization, email)
        }

    suspend fun refreshSubscription(panelUrl: String, authorization: String, email: String): RanchoSubscription =
        withContext(Dispatchers.IO) {
            // Checks the saved URL again, so an edited or damaged value fails here before any
            // request is made.
            val normalizedPanelUrl = normalizeHttpsBaseUrl(panelUrl)
                ?: throw RanchoApiException("保存的 Rancho 服务地址无效，请重新登录")
            if (authorization.isBlank())
                throw RanchoApiException("Rancho 登录状态已失效，请重新登录")
            fetchSubscription(normalizedPanelUrl, authorization, email)
        }

    private fun fetchSubscription(panelUrl: String, authorization: String, email: String): RanchoSubscription {
        val response = requestJson(panelUrl + RanchoNative.subscriptionPath, authorization = authorization)
        // Some replies wrap the fields in "data" and some put them at the top level, so both
        // shapes are read.
        val data = response.optJSONObject("data") ?: response

        val planId = optionalLong(data, "plan_id")
        if (planId == null || planId <= 0)
            throw RanchoApiException("账户无有效订阅套餐")

        val expiredAt = optionalLong(data, "expired_at")
        // expired_at is in epoch seconds, so the current time is divided by 1000. Null, zero or a
        // negative value means there is no expiry to check; for example, 1 with any present time
        // throws.
        if (expiredAt != null && expiredAt > 0 && expiredAt <= System.currentTimeMillis() / 1000)
            throw RanchoApiException("账户套餐已过期")

        // Precedence is an explicit URL in data, then one anywhere in the response, then a URL
        // built from a token. For example, a token of "a b" becomes the panel URL plus the prefix
        // plus "a+b".
        val subscribeUrl = findFirstString(data, "subscribe_url", "subscribeUrl")
            ?: findFirstString(response, "subscribe_url", "subscribeUrl")
            ?: findFirstString(data, "token")?.let {
                panelUrl + RanchoNative.clientSubscriptionPrefix + URLEncoder.encode(it, StandardCharsets.UTF_8.name())
            }
            ?: throw RanchoApiException("当前账户没有可用的套餐订阅地址")

        val subscribeUri = runCatching { URI(subscribeUrl) }.getOrNull()
        // Only https URLs with a host are accepted. An unparseable URL becomes null here and fails
        // the same check.
        if (subscribeUri?.scheme != "https" || subscribeUri.host.isNullOrBlank())
            throw RanchoApiException("服务器返回了无效的套餐订阅地址")

        // Negative counters are clamped to zero. A missing transfer limit stays null, but missing
        // upload and download counts become 0.
        val transferBytes = optionalLong(data, "transfer_enable")?.coerceAtLeast(0)
        val upload = optionalLong(data, "u")?.coerceAtLeast(0) ?: 0L
        val download = optionalLong(data, "d")?.coerceAtLeast(0) ?: 0L
        val planName = findFirstString(data, "plan_name", "planName")
            ?: data.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }

        return RanchoSubscription(
            email = email,
            panelUrl = panelUrl,
            authorization = authorization,
            subscriptionUrl = subscribeUrl,
            planName = planName,
            transferLimitBytes = transferBytes,
            uploadUsedBytes = upload,
            downloadUsedBytes = download,
            expiresAtEpochSeconds = expiredAt?.coerceAtLeast(0),
        )
    }

    private suspend fun resolvePanelUrl(): String = coroutineScope {
        // Any failure to fetch or decrypt the remote list is swallowed, so the saved and fallback
        // panels are still tried.
        val remoteCandidates = runCatching { loadRemotePanelUrls() }.getOrDefault(emptyList())
        val lastSavedPanel = preferences.getString("last_panel", null)
        // Keeps this priority order: remote panels, then the last saved panel, then the fallback.
        // Entries that fail normalization are dropped, and distinct keeps the first copy of each
        // URL.
        val candidates = (remoteCandidates + lastSavedPanel.orEmpty() + RanchoNative.lastResortPanel)
            .mapNotNull(::normalizeHttpsBaseUrl)
            .distinct()

        // Probe every candidate in parallel; the first reachable one in list order wins.
        val reachableCandidates = candidates.map { candidate ->
            async(Dispatchers.IO) {
                runCatching {
                    // A candidate counts as reachable only if the guest config path returns 2xx
                    // JSON. Any exception makes it null.
                    requestJson(candidate + RanchoNative.guestConfigPath)
                    candidate
                }.getOrNull()
            }
        }.awaitAll()

        // awaitAll waits for every probe and keeps list order, so a reachable earlier candidate
        // beats a faster later one. Only the chosen panel is saved for the next login.
        reachableCandidates.firstNotNullOfOrNull { it }?.also {
            preferences.edit().putString("last_panel", it).apply()
        } ?: throw RanchoApiException("无法连接 Rancho 服务，请检查网络后重试")
    }

    private fun loadRemotePanelUrls(): List<String> {
        val response = request(RanchoNative.remoteConfigUrl, "GET")
        if (response.code !in 200..299)
            throw RanchoApiException("无法获取 Rancho 服务配置（HTTP ${response.code}）")
        val encrypted = Base64.decode(response.body.trim(), Base64.DEFAULT)
        // Needs more than 32 bytes: a 16-byte IV, the 16-byte GCM tag, and at least one byte of
        // ciphertext.
        if (encrypted.size <= 32)
            throw RanchoApiException("远程服务配置格式无效")

        // Payload layout: 16-byte IV followed by the AES-GCM ciphertext and tag.
        val key = Base64.decode(RanchoNative.remoteConfigKey, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, encrypted.copyOfRange(0, 16)),
        )
        // doFinal checks the GCM tag, so a tampered or wrongly keyed payload throws instead of
        // giving text.
        val plaintext = String(cipher.doFinal(encrypted.copyOfRange(16, encrypted.size)), StandardCharsets.UTF_8)
        val panels = JSONObject(plaintext).optJSONObject("panels") ?: return emptyList()
        val providerPanels = panels.optJSONArray(RanchoNative.providerName) ?: return emptyList()
        return buildList {
            for (index in 0 until providerPanels.length()) {
                // An entry may be an object with a "url" field or a plain string. Other types and
                // blank values are skipped.
                when (val item = providerPanels.opt(index)) {
                    is JSONObject -> item.optString("url").takeIf { it.isNotBlank() }?.let(::add)
                    is String -> item.takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
    }

    private fun normalizeHttpsBaseUrl(value: String): String? {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return null
        val path = uri.rawPath.orEmpty()
        return "https://${uri.rawAuthority}$path".trimEnd('/')
    }

    private fun optionalLong(data: JSONObject, key: String): Long? =
        if (data.has(key) && !data.isNull(key)) runCatching { data.getLong(key) }.getOrNull() else null

    private fun request(url: String, method: String, body: String? = null, authorization: String? = null): HttpResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty("User-Agent", RanchoNative.apiUserAgent)
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error replies are read from errorStream so that requestJson can still pull a server
            // message out of them.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            HttpResponse(code, stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty())
        } catch (error: RanchoApiException) {
            // Rethrown unchanged so the catch below does not wrap it a second time.
            throw error
        } catch (error: Exception) {
            // IOExceptions get a fixed network-failure message. Other exceptions keep their own
            // message, and the original is kept as the cause.
            throw RanchoApiException(
                when (error) {
                    is IOException -> "网络连接失败，请检查电视网络后重试"
                    else -> error.message ?: "Rancho 服务请求失败"
                },
                error,
            )
        } finally {
            // Runs only after the body has been read in full.
            connection?.disconnect()
        }
    }

    private fun requestJson(
        url: String,
        method: String = "GET",
        body: String? = null,
        authorization: String? = null,
    ): JSONObject {
        val response = request(url, method, body, authorization)
        // The body is parsed before the status is checked, so a non-JSON error page, such as an
        // HTML 502, reports unreadable data instead of the HTTP code.
        val json = runCatching { JSONObject(response.body) }
            .getOrElse { throw RanchoApiException("Rancho 服务返回了无法识别的数据") }
        if (response.code !in 200..299) {
            // Searches the whole error body for a message field and falls back to a text with the
            // status code.
            val message = findFirstString(json, "message", "msg")
                ?: "Rancho 服务请求失败（HTTP ${response.code}）"
            throw RanchoApiException(message)
        }
        return json
    }

    /**
     * Breadth-first search, so a match closer to the root wins. For
     * {"data":{"token":"a"},"token":"b"} the result is "b". Objects inside arrays are searched
     * too.
     */
    private fun findFirstString(root: JSONObject, vararg names: String): String? {
        val queue = ArrayDeque<JSONObject>()
        val seen = HashSet<JSONObject>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (!seen.add(current)) continue
            names.firstNotNullOfOrNull { name ->
                current.optString(name).takeIf { it.isNotBlank() && it != "null" }
            }?.let { return it }
            val keys = current.keys()
            while (keys.hasNext()) {
                when (val value = current.opt(keys.next())) {
                    is JSONObject -> queue.add(value)
                    is JSONArray -> repeat(value.length()) { index ->
                        (value.opt(index) as? JSONObject)?.let { queue.add(it) }
                    }
                }
            }
        }
        return null
    }
}
