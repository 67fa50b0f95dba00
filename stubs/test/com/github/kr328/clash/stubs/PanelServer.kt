/*
 * Stand-in for the subscription panel, a sign-in and billing service: an HTTPS server on this
 * machine at the addresses and paths of rancho.properties, with the certificate that
 * tools/prepare.sh makes. It serves the encrypted panel list, the guest config probe, the login,
 * the subscription query and each account's YAML config. Accounts have no plan (unpaid) unless
 * a test gives one a plan.
 */
package com.github.kr328.clash.stubs

import com.github.kr328.clash.rancho.RanchoNative
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object PanelServer {
    class Account(val password: String) {
        val token = UUID.randomUUID().toString()
        var planId = 0L
        var planName: String? = null
        var expiredAt = 0L
        var transferEnable: Long? = null
        var upload = 0L
        var download = 0L
        var config = """
            mode: rule
            proxies:
              - {name: tokyo, type: ss, server: localhost, port: 1080, cipher: aes-128-gcm, password: x}
              - {name: osaka, type: ss, server: localhost, port: 1081, cipher: aes-128-gcm, password: x}
            proxy-groups:
              - {name: Proxy, type: select, proxies: [tokyo, osaka]}
              - {name: Auto, type: url-test, proxies: [tokyo, osaka]}
            proxy-providers:
              extra: {type: http, url: "https://localhost:8443/extra.yaml", path: extra.yaml}
            rule-providers:
              direct: {type: file, behavior: domain, path: direct.yaml}
        """.trimIndent()
    }

    private val remote = URI(RanchoNative.remoteConfigUrl)
    private var server: HttpsServer? = null

    val base = "https://${remote.authority}"
    val accounts = ConcurrentHashMap(mapOf("demo@localhost" to Account("demo")))

    @Synchronized
    fun start() {
        if (server != null) return

        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/panel.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }

        server = HttpsServer.create(InetSocketAddress("localhost", remote.port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val (code, body) = runCatching {
                    answer(
                        exchange.requestURI,
                        exchange.requestBody.bufferedReader().readText(),
                        exchange.requestHeaders.getFirst("Authorization"),
                    )
                }.getOrElse { 400 to JSONObject().put("message", "请求无效").toString() }
                val bytes = body.toByteArray()

                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun answer(uri: URI, body: String, authorization: String?): Pair<Int, String> {
        val path = uri.path

        return when {
            path == remote.path -> 200 to encryptedPanels()
            path.endsWith(RanchoNative.guestConfigPath) -> 200 to """{"data":{}}"""
            path.endsWith(RanchoNative.loginPath) -> {
                val request = JSONObject(body)
                val account = accounts[request.getString("email")]

                if (account?.password == request.getString("password")) {
                    200 to JSONObject().put("data", JSONObject().put("auth_data", "Bearer ${account.token}")).toString()
                } else {
                    422 to JSONObject().put("message", "邮箱或密码错误").toString()
                }
            }
            path.endsWith(RanchoNative.subscriptionPath) -> {
                val account = accounts.values.find { it.token == authorization }
                    ?: return 403 to JSONObject().put("message", "未登录或登录已过期").toString()
                val data = JSONObject()
                    .put("plan_id", account.planId)
                    .put("plan", JSONObject().put("name", account.planName))
                    .put("expired_at", account.expiredAt)
                    .put("transfer_enable", account.transferEnable)
                    .put("u", account.upload)
                    .put("d", account.download)
                    .put("subscribe_url", base + RanchoNative.clientSubscriptionPrefix + account.token)

                200 to JSONObject().put("data", data).toString()
            }
            path == RanchoNative.clientSubscriptionPrefix.substringBefore('?') -> {
                val token = uri.query.orEmpty().substringAfter("token=")

                accounts.values.find { it.token == token }?.let { 200 to it.config }
                    ?: (404 to "")
            }
            else -> 404 to JSONObject().put("message", "not found").toString()
        }
    }

    // Base64 of a 16-byte IV followed by the AES-GCM ciphertext and tag of the panel list.
    private fun encryptedPanels(): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(RanchoNative.remoteConfigKey), "AES"), GCMParameterSpec(128, iv))
        }
        val panels = JSONObject().put("panels", JSONObject().put(RanchoNative.providerName, JSONArray(listOf("$base/panel"))))

        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(panels.toString().toByteArray()))
    }
}
