/*
 * Stand-in for the TapTap server: a small HTTP server on 127.0.0.1 (a free port chosen at start,
 * its address handed to the app through TapHttp.serverUrl) that does the server's work for this
 * app from server-data.json: achievement unlock and increment per account (X-Open-Id), the
 * account's achievements page, avatar images and the force-update check.
 */
package com.taptap.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.kit.internal.http.TapHttp
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class ServerData(val clientToken: String, val achievements: List<Achievement>, val releases: List<Release>)

/** steps > 0 makes a step achievement unlocked by reaching that total. */
@Serializable
private class Achievement(val id: String, val name: String, val platinum: Boolean = false, val steps: Int = 0)

@Serializable
private class Release(
    val identifier: String, val versionCode: Int, val versionName: String, val force: Boolean,
    val releaseTime: Long, val whatsNew: String,
)

private class Account {
    val unlocked = mutableSetOf<String>()
    val steps = mutableMapOf<String, Int>()
}

object TapTapServerStandIn {
    private const val DIR = "stubs/com/taptap/server"
    private var server: HttpServer? = null
    private lateinit var data: ServerData

    /** State per open id; requests are handled one at a time on the server's thread. */
    private val accounts = mutableMapOf<String, Account>()

    @JvmStatic
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            data = Json { ignoreUnknownKeys = true }.decodeFromString(File("$DIR/server-data.json").readText())
            it.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${s.address.port}".also { TapHttp.serverUrl = it }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        when {
            path.startsWith("/avatar/") -> send(ex, 200, "image/png", File("$DIR/avatar.png").readBytes())
            path == "/achievement/page" -> send(ex, 200, "text/html; charset=utf-8", page(query["open_id"]).toByteArray())
            ex.requestHeaders.getFirst("X-Client-Token") != data.clientToken ->
                error(ex, 401, "access_denied", "Client Token 无效")
            path == "/app/v1/get-latest" -> latest(ex, query["identifier"], query["app_version_code"]?.toIntOrNull() ?: 0)
            path == "/achievement/v1/unlock" || path == "/achievement/v1/increment" -> achievement(ex, path)
            else -> error(ex, 404, "not_found", "接口不存在")
        }
    }

    private fun achievement(ex: HttpExchange, path: String) {
        val openId = ex.requestHeaders.getFirst("X-Open-Id") ?: return error(ex, 401, "unauthorized", "未登录")
        val body = form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val achievement = data.achievements.find { !it.platinum && it.id == body["achievement_id"] }
            ?: return error(ex, 404, "not_found", "成就不存在")
        val account = accounts.getOrPut(openId) { Account() }
        val newlyUnlocked = if (path.endsWith("/unlock")) {
            if (achievement.steps > 0) account.steps[achievement.id] = achievement.steps
            account.unlocked.add(achievement.id)
        } else {
            if (achievement.steps == 0) return error(ex, 400, "invalid_request", "不是步进式成就")
            val steps = minOf(achievement.steps, (account.steps[achievement.id] ?: 0) + (body["steps"]?.toIntOrNull() ?: 0))
            account.steps[achievement.id] = steps
            steps >= achievement.steps && account.unlocked.add(achievement.id)
        }
        // The platinum achievement unlocks with the request that completes every normal one.
        val platinum = data.achievements.find { it.platinum }
        val platinumNewly = platinum != null &&
            data.achievements.all { it.platinum || it.id in account.unlocked } && account.unlocked.add(platinum.id)
        send(ex, 200, "application/json", buildJsonObject {
            put("achievement", info(account, achievement, newlyUnlocked))
            platinum?.let { put("platinumAchievement", info(account, it, platinumNewly)) }
        }.toString().toByteArray())
    }

    private fun info(account: Account, achievement: Achievement, newlyUnlocked: Boolean): JsonObject = buildJsonObject {
        put("id", achievement.id)
        put("name", achievement.name)
        put("currentSteps", account.steps[achievement.id] ?: 0)
        put("newlyUnlocked", newlyUnlocked)
    }

    /** Forced update only when the identifier's newest release is newer than the app and forced. */
    private fun latest(ex: HttpExchange, identifier: String?, versionCode: Int) {
        identifier ?: return error(ex, 400, "invalid_request", "缺少 identifier")
        val release = data.releases.filter { it.identifier == identifier }.maxByOrNull { it.versionCode }
            ?.takeIf { it.versionCode > versionCode && it.force }
        val base = "http://127.0.0.1:${server!!.address.port}"
        send(ex, 200, "application/json", buildJsonObject {
            put("forceUpdate", release != null)
            release?.let {
                put("updateUri", "taptap://taptap.cn/app?identifier=$identifier")
                put("updateUrl", "$base/app/$identifier")
                put("download", buildJsonObject { put("url", "$base/download/$identifier-${it.versionCode}.apk") })
                put("forceUpdateInfo", buildJsonObject {
                    put("versionName", it.versionName)
                    put("releaseTime", it.releaseTime)
                    put("whatsNew", it.whatsNew)
                })
            }
        }.toString().toByteArray())
    }

    private fun page(openId: String?): String {
        val account = accounts[openId] ?: Account()
        val rows = data.achievements.joinToString("") {
            val progress = if (it.steps > 0) " (${account.steps[it.id] ?: 0}/${it.steps})" else ""
            val state = if (it.id in account.unlocked) "已解锁" else "未解锁"
            "<li>${it.name}$progress：$state</li>"
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>我的成就</title></head>" +
            "<body><h2>我的成就</h2><ul>$rows</ul></body></html>"
    }

    private fun error(ex: HttpExchange, status: Int, error: String, msg: String) =
        send(ex, status, "application/json", buildJsonObject {
            put("code", status)
            put("msg", msg)
            put("error", error)
        }.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}
