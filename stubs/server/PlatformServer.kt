// Stand-in for the school platform's server, which can't be had: the calls of the app's APIService,
// answered from its own data file (platform.json), on 127.0.0.1 only. Every user is unpaid until a
// test's own call marks it paid.
package platform

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.imageio.ImageIO

class PlatformServer(dataFile: File = File("stubs/server/platform.json"), port: Int = 0) {
    class Account(val username: String, val password: String)
    class Child(val uid: Long, val card: String, val username: String, val password: String, val easemob: Account?, val contacts: List<Long>)
    class Contact(val uid: Long, val name: String, val avatar: String, val phone: String, val easemob: Account?)
    class Data(val setting: Map<String, Int>, val children: List<Child>, val contacts: List<Contact>, val ads: MutableList<String>)
    class Call(val uid: Long, val type: Int, val target: String, var busy: Int = 0, var startTime: Long = 0, var ended: Boolean = false)

    private val gson = Gson()
    val data: Data = gson.fromJson(dataFile.readText(), Data::class.java)
    /** session cookie -> child uid */
    val sessions = mutableMapOf<String, Long>()
    val calls = mutableMapOf<String, Call>()
    val commLogs = mutableListOf<Map<String, String>>()
    val photos = mutableMapOf<String, ByteArray>()
    private val paid = mutableSetOf<Long>()
    /** paid uid -> lookups still to come while its Easemob account is being created: empty, with retry */
    val creating = mutableMapOf<Long, Int>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
    }

    fun markPaid(uid: Long) = synchronized(this) { paid.add(uid) }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        if (path.startsWith("/img/")) {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(path.substring(5, 11).toInt(16)); fillRect(0, 0, 64, 64) }
            return reply(exchange, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
        }
        val params = params(exchange.requestURI.rawQuery) + params(if (path == "/api/login/otp") null else String(body))
        val session = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
                .map { it.trim().removePrefix("SESSID=") }.firstOrNull { it in sessions }
        val uid = sessions[session]
        val answer: Map<String, Any?> = when (path) {
            "/api/ad" -> mapOf("errno" to 0, "list" to data.ads.map { mapOf("image" to "http://$address$it") })
            "/api/login/otp" -> {
                val child = data.children.find { it.card == params["card"] } ?: return json(exchange, error(1))
                if (body.isNotEmpty()) photos[child.card] = body
                mapOf("errno" to 0, "data" to mapOf("username" to child.username, "password" to child.password))
            }
            "/api/login" -> {
                val child = data.children.find { it.username == params["username"] && it.password == params["password"] }
                        ?: return json(exchange, error(2))
                val token = UUID.randomUUID().toString()
                sessions[token] = child.uid
                exchange.responseHeaders.add("Set-Cookie", "SESSID=$token; Path=/")
                mapOf("errno" to 0, "uid" to child.uid)
            }
            else -> if (uid == null) error(10) else inSession(path, params, uid, session!!)
        }
        json(exchange, answer)
    }

    private fun inSession(path: String, params: Map<String, String>, uid: Long, session: String): Map<String, Any?> = when (path) {
        "/api/vision/setting" -> mapOf("errno" to 0, "data" to data.setting)
        "/api/contacts" -> mapOf("errno" to 0, "list" to data.children.first { it.uid == uid }.contacts.map { id ->
            val contact = data.contacts.first { it.uid == id }
            mapOf("uid" to id, "name" to contact.name, "avatar" to "http://$address${contact.avatar}", "phone" to contact.phone,
                    "available" to false, "easemob" to "")
        })
        "/api/easemob" -> {
            val id = params["uid"]?.toLong()
            val retry = (creating[id] ?: 0) > 0
            if (retry) creating[id!!] = creating.getValue(id) - 1
            val account = if (id in paid && !retry) (data.children.find { it.uid == id }?.easemob ?: data.contacts.find { it.uid == id }?.easemob) else null
            mapOf("errno" to 0, "data" to mapOf("username" to account?.username.orEmpty(), "password" to account?.password.orEmpty(), "retry" to retry))
        }
        "/api/call/avaliable" -> mapOf("errno" to 0, "data" to mapOf("avaliable" to if (uid in paid) 1 else 0))
        "/api/call/start" -> {
            val sessid = UUID.randomUUID().toString()
            calls[sessid] = Call(uid, params.getValue("type").toInt(), params.getValue("target"))
            mapOf("errno" to 0, "data" to mapOf("sessid" to sessid))
        }
        "/api/call/busy", "/api/call/end" -> {
            val call = calls[params["sessid"]]
            if (call == null || call.uid != uid || call.ended) error(3) else {
                if (path.endsWith("busy")) call.busy++ else {
                    call.startTime = params.getValue("start_time").toLong()
                    call.ended = true
                }
                mapOf("errno" to 0)
            }
        }
        "/api/commlog" -> {
            commLogs.add(params + ("uid" to uid.toString()))
            mapOf("errno" to 0)
        }
        "/api/logout" -> {
            sessions.remove(session)
            mapOf("errno" to 0)
        }
        else -> error(404)
    }

    private fun error(errno: Int) = mapOf("errno" to errno, "data" to null)

    private fun params(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun json(exchange: HttpExchange, answer: Map<String, Any?>) =
            reply(exchange, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())

    private fun reply(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
