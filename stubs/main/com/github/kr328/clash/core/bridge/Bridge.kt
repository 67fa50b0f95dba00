/*
 * Stand-in for the native proxy engine behind Bridge. It moves no traffic: it holds the started
 * config (parsed with SnakeYAML) and the VPN interface's descriptor, answers mode, providers,
 * groups and selection from that config, reports what it does as log lines, and derives age
 * public keys (bech32 + X25519 through the JDK's XDH). Only the members that the app calls.
 */
package com.github.kr328.clash.core.bridge

import org.json.JSONArray
import org.yaml.snakeyaml.Yaml
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

object Bridge {
    data class TunnelState(val mode: String)
    data class Provider(val name: String, val type: String, val vehicleType: String)
    data class ProxyGroup(val name: String, val type: String, val now: String, val proxies: List<String>)

    @Volatile
    private var config: Map<*, *> = emptyMap<Any, Any>()
    private val selections = mutableMapOf<String, String>()

    // The subscriber of the log lines.
    @Volatile
    var logcat: ((String) -> Unit)? = null

    // Throws unless the text is a config: a YAML mapping with proxies or proxy providers.
    fun parse(text: String): Map<*, *> {
        val map = Yaml().load<Any?>(text) as? Map<*, *>

        require(map != null && ("proxies" in map || "proxy-providers" in map)) { "not a config" }

        return map
    }

    fun start(text: String, tunFd: Int) {
        config = parse(text)
        selections.clear()
        log("tun $tunFd started, config loaded: ${queryProxyGroups().size} groups, mode ${queryTunnelState().mode}")
    }

    fun stop() {
        config = emptyMap<Any, Any>()
        log("stopped")
    }

    fun queryTunnelState() = TunnelState(config["mode"]?.toString() ?: "rule")

    fun queryProviders(): List<Provider> =
        listOf("proxy-providers" to "Proxy", "rule-providers" to "Rule").flatMap { (key, type) ->
            (config[key] as? Map<*, *>).orEmpty().map { (name, value) ->
                Provider(name.toString(), type, (value as? Map<*, *>)?.get("type").toString())
            }
        }

    fun queryProxyGroups(): List<ProxyGroup> =
        (config["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { group ->
            val name = group["name"].toString()
            val proxies = (group["proxies"] as? List<*>).orEmpty().map { it.toString() }

            ProxyGroup(name, group["type"].toString(), selections[name] ?: proxies.firstOrNull().orEmpty(), proxies)
        }

    // Only a select group takes a member of its own.
    fun patchSelector(group: String, name: String): Boolean {
        val target = queryProxyGroups().find { it.name == group && it.type == "select" && name in it.proxies }
            ?: return false

        selections[target.name] = name
        log("$group selected $name")

        return true
    }

    // One age secret key a line in, a JSON array of their public keys out; null when any line is
    // not a secret key.
    fun nativeToPublicKeys(text: String): String? = runCatching {
        JSONArray(text.lines().map { line ->
            val (hrp, scalar) = bech32Decode(line.trim())

            require(hrp == "age-secret-key-" && scalar.size == 32)

            val factory = KeyFactory.getInstance("XDH", "SunEC")
            val agreement = KeyAgreement.getInstance("XDH", "SunEC")

            agreement.init(factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, scalar)))
            agreement.doPhase(factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true)
            bech32Encode("age", agreement.generateSecret())
        }).toString()
    }.getOrNull()

    private fun log(message: String) {
        logcat?.invoke("${System.currentTimeMillis()} INFO $message")
    }

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    private fun polymod(values: List<Int>): Int = values.fold(1) { check, value ->
        val top = check ushr 25

        listOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3).foldIndexed((check and 0x1ffffff shl 5) xor value) { i, c, g ->
            if ((top shr i) and 1 == 1) c xor g else c
        }
    }

    private fun expand(hrp: String) = hrp.map { it.code shr 5 } + 0 + hrp.map { it.code and 31 }

    private fun convert(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int> {
        var acc = 0
        var bits = 0
        val out = mutableListOf<Int>()

        for (value in data) {
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) {
                bits -= to
                out += (acc shr bits) and ((1 shl to) - 1)
            }
        }
        if (pad && bits > 0) out += (acc shl (to - bits)) and ((1 shl to) - 1)
        require(pad || (bits < from && (acc and ((1 shl bits) - 1)) == 0))

        return out
    }

    private fun bech32Decode(text: String): Pair<String, ByteArray> {
        val lower = text.lowercase()
        val split = lower.lastIndexOf('1')
        val data = lower.substring(split + 1).map { CHARSET.indexOf(it) }

        require(text == lower || text == text.uppercase())
        require(split > 0 && data.size >= 6 && data.all { it >= 0 })
        require(polymod(expand(lower.substring(0, split)) + data) == 1)

        return lower.substring(0, split) to convert(data.dropLast(6), 5, 8, false).map { it.toByte() }.toByteArray()
    }

    private fun bech32Encode(hrp: String, bytes: ByteArray): String {
        val data = convert(bytes.map { it.toInt() and 0xff }, 8, 5, true)
        val check = polymod(expand(hrp) + data + List(6) { 0 }) xor 1

        return hrp + "1" + (data + List(6) { (check shr 5 * (5 - it)) and 31 }).map { CHARSET[it] }.joinToString("")
    }
}
