/*
 * ShopServer: a small local stand-in for the GallaVik shop's REST server, for runs and tests.
 * It is written from the app's own client (core/network/GallaVikApiClient.kt) and serves every path that
 * client calls under http://127.0.0.1:PORT/api. All data lives in memory: a demo catalog, users, sessions,
 * carts and favourites (per customer token or X-Guest-Id), orders, support tickets, videos and comments,
 * all computed from the requests. The sign-in providers are stand-ins: the email sender, SMS provider and
 * Telegram bot send nothing; each code is random, printed to stdout and readable through lastCode() or
 * GET /__stub/codes, and a Telegram confirmation is confirmTelegram() or POST /__stub/telegram/{id}/confirm.
 * `failing = true` (or POST /__stub/failing {"failing":true}) makes every /api call answer 503.
 * main() runs it on 127.0.0.1:<system property gallavik.stub.port, or the first argument, or 5000>.
 */
package ru.gallavik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private class Fail(val status: Int, val code: String) : Exception(code)

private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject, val token: String?, val guestId: String?) {
    fun at(method: String, pattern: String): Boolean {
        val parts = pattern.split('/')
        return method == this.method && parts.size == path.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
    }
}

private data class Item(
    val id: String, val name: String, val category: String, val price: Int, val oldPrice: Int?, val stock: Int,
    val rating: Double, val reviews: Int, val badge: String?, val compatibility: List<String>, val tags: List<String>, val sku: String = ""
)

private class User(val id: String, var email: String, var login: String, var phone: String, var password: String?, val provider: String, var emailVerified: Boolean)
private class Registration(val email: String, val login: String, val phone: String, val password: String, val code: String)
private class PhoneSession(val phone: String, var code: String, var sentAt: Long, val expiresAt: Instant)
private class TelegramSession(val appToken: String, val name: String?, val email: String?, val expiresAt: Instant) { var phone: String? = null; var code: String? = null }
internal class Video(val id: String, val title: String, val subtitle: String, val sizeBytes: Int, var views: Int, val reactions: MutableMap<String, Int>, val comments: MutableList<JsonObject>)

private const val PHONES = "Смартфоны"
private const val CASES = "Чехлы для телефонов"
private const val GLASS = "Защитное стекло"
private const val CHARGERS = "Зарядки и батареи"
private const val CABLES = "Кабели"
private const val AUTO = "Авто"
private const val AUDIO = "Гарнитуры и колонки"
private const val WATCH = "Смарт-часы и ремешки"
private const val ACCESSORIES = "Аксессуары"

private val DESCRIPTIONS = mapOf(
    PHONES to "Новый, с официальной гарантией 12 месяцев. Проверка при получении.",
    CASES to "Точно повторяет форму корпуса, защищает углы и камеру.",
    GLASS to "Закрывает экран целиком, клеится без пузырей, олеофобное покрытие.",
    CHARGERS to "Быстрая и безопасная зарядка с защитой от перегрева.",
    CABLES to "Прочный кабель с быстрой зарядкой и передачей данных.",
    AUTO to "Для поездок: надёжное крепление и питание в машине.",
    AUDIO to "Чистый звук и удобная посадка.",
    WATCH to "Следит за активностью и сном, показывает уведомления.",
    ACCESSORIES to "Полезная мелочь на каждый день."
)

private fun item(id: String, name: String, category: String, price: Int, oldPrice: Int?, stock: Int, rating: Double, reviews: Int, badge: String? = null, compatibility: String = "", tags: String = "") =
    Item(id, name, category, price, oldPrice, stock, rating, reviews, badge, compatibility.split(",").map(String::trim).filter(String::isNotEmpty), tags.split(",").map(String::trim).filter(String::isNotEmpty))

/** 45 products; every category of the app's CATEGORY_DEFINITIONS gets some. SKUs are 10001..10045. */
private val CATALOG: List<Item> = listOf(
    item("iphone-15-128", "Смартфон Apple iPhone 15 128 ГБ", PHONES, 79990, 89990, 5, 4.9, 312, "хит", "iPhone 15", "apple, айфон"),
    item("iphone-16-pro-256", "Смартфон Apple iPhone 16 Pro 256 ГБ", PHONES, 129990, null, 3, 4.9, 87, "новинка", "iPhone 16 Pro", "apple, айфон"),
    item("samsung-a55-256", "Смартфон Samsung Galaxy A55 8/256 ГБ", PHONES, 38990, 42990, 12, 4.7, 154, "скидка", "Samsung A55", "samsung, галакси"),
    item("redmi-note-13-256", "Смартфон Xiaomi Redmi Note 13 8/256 ГБ", PHONES, 21990, null, 0, 4.6, 201, null, "Redmi Note 13", "xiaomi, сяоми"),
    item("pixel-8-128", "Смартфон Google Pixel 8 128 ГБ", PHONES, 54990, null, 2, 4.8, 45, "новинка", "Pixel 8", "google"),
    item("case-iphone-15-silicone", "Силиконовый чехол для iPhone 15", CASES, 1990, 2490, 48, 4.9, 640, "хит", "iPhone 15", "айфон, soft-touch"),
    item("case-iphone-15-pro-clear", "Прозрачный чехол для iPhone 15 Pro", CASES, 1290, null, 60, 4.8, 412, "хит", "iPhone 15 Pro", "айфон, прозрачный"),
    item("case-iphone-16-leather", "Кожаный чехол для iPhone 16", CASES, 3490, null, 14, 4.7, 38, "новинка", "iPhone 16", "айфон, кожа"),
    item("case-iphone-13-book", "Чехол-книжка для iPhone 13", CASES, 990, 1490, 22, 4.5, 190, "скидка", "iPhone 13", "айфон"),
    item("case-a55-bumper", "Противоударный бампер для Samsung Galaxy A55", CASES, 890, null, 35, 4.6, 73, null, "Samsung A55", "samsung"),
    item("case-redmi-note-13", "Силиконовая накладка для Redmi Note 13", CASES, 590, 790, 8, 4.4, 51, null, "Redmi Note 13", "xiaomi"),
    item("case-pixel-8", "Чехол Soft-touch для Google Pixel 8", CASES, 1490, null, 0, 4.6, 12, null, "Pixel 8", "google"),
    item("glass-iphone-15", "Защитное стекло 9H для iPhone 15", GLASS, 690, 990, 120, 4.8, 980, "хит", "iPhone 15", "айфон, 9h"),
    item("glass-iphone-15-pro-max-privacy", "Стекло антишпион для iPhone 15 Pro Max", GLASS, 1190, null, 40, 4.7, 210, null, "iPhone 15 Pro Max", "айфон, приватность"),
    item("glass-a55", "Защитное стекло для Samsung Galaxy A55", GLASS, 590, null, 75, 4.6, 160, null, "Samsung A55", "samsung"),
    item("film-hydrogel-matte", "Гидрогелевая пленка на экран, матовая", GLASS, 490, null, 200, 4.3, 66, null, "", "универсальная"),
    item("glass-camera-iphone-16-pro", "Стекло на камеру iPhone 16 Pro", GLASS, 790, null, 6, 4.5, 22, "новинка", "iPhone 16 Pro", "айфон, камера"),
    item("charger-20w-pd", "Сетевое зарядное устройство 20 Вт PD", CHARGERS, 1490, 1990, 90, 4.8, 530, "хит", "iPhone 15, iPhone 16", "быстрая зарядка"),
    item("charger-magsafe-15w", "Магнитная зарядка MagSafe 15 Вт", CHARGERS, 2990, null, 25, 4.7, 140, null, "iPhone 15, iPhone 16", "qi"),
    item("powerbank-10000", "Внешний аккумулятор 10000 мА·ч", CHARGERS, 2490, 2990, 30, 4.6, 320, "скидка", "", "powerbank"),
    item("powerbank-20000", "Power bank 20000 мА·ч с быстрой зарядкой", CHARGERS, 3990, null, 0, 4.5, 75, null, "", "пауэрбанк"),
    item("charger-gan-65w", "Зарядное устройство GaN 65 Вт, 3 порта", CHARGERS, 4490, null, 9, 4.9, 58, "новинка", "", "ноутбук"),
    item("cable-usbc-lightning-1m", "Кабель USB-C — Lightning 1 м", CABLES, 990, 1290, 150, 4.8, 870, "хит", "iPhone 13, iPhone 14", "айфон"),
    item("cable-usbc-usbc-2m", "Кабель USB-C — USB-C 60 Вт, 2 м", CABLES, 790, null, 80, 4.7, 300, null, "iPhone 15, iPhone 16, Samsung A55", ""),
    item("cable-micro-usb-1m", "Кабель micro USB 1 м", CABLES, 290, null, 45, 4.2, 95, null, "", ""),
    item("cable-3in1-braided", "Кабель 3 в 1 в оплётке", CABLES, 1190, null, 4, 4.4, 40, null, "", "универсальный"),
    item("auto-holder-magnet", "Магнитный держатель в авто", AUTO, 1290, 1590, 33, 4.6, 210, "скидка", "", "дефлектор"),
    item("auto-charger-36w", "Автомобильное зарядное устройство 36 Вт", AUTO, 1190, null, 28, 4.7, 120, null, "", "прикуриватель"),
    item("auto-fm-transmitter", "FM трансмиттер с Bluetooth", AUTO, 1690, null, 7, 4.3, 44, null, "", "музыка"),
    item("auto-dashcam-fullhd", "Видеорегистратор автомобильный Full HD", AUTO, 4990, 5990, 11, 4.4, 36, null, "", "дорога"),
    item("airpods-pro-2", "Наушники Apple AirPods Pro 2", AUDIO, 22990, 24990, 10, 4.9, 640, "хит", "iPhone", "apple, шумоподавление"),
    item("tws-anc", "Наушники TWS с шумоподавлением", AUDIO, 2490, 3490, 54, 4.5, 410, "скидка", "", "tws"),
    item("speaker-mini-10w", "Портативная колонка 10 Вт", AUDIO, 2990, null, 19, 4.6, 130, null, "", "bluetooth"),
    item("headset-wired-35", "Гарнитура с микрофоном 3,5 мм", AUDIO, 690, null, 65, 4.1, 58, null, "", "jack"),
    item("speaker-jbl-go-4", "Колонка JBL Go 4", AUDIO, 3990, null, 13, 4.8, 210, "новинка", "", "jbl"),
    item("apple-watch-se-44", "Смарт-часы Apple Watch SE 44 мм", WATCH, 24990, 27990, 6, 4.8, 98, "хит", "iPhone", "apple"),
    item("band-sport-45", "Спортивный ремешок для Apple Watch 45 мм", WATCH, 790, null, 70, 4.6, 180, null, "Apple Watch", "спорт"),
    item("mi-band-8", "Фитнес-браслет Xiaomi Mi Band 8", WATCH, 3290, null, 24, 4.7, 260, "новинка", "", "xiaomi"),
    item("band-milanese-41", "Ремешок миланская петля 41 мм", WATCH, 1290, 1790, 15, 4.5, 64, null, "Apple Watch", "металл"),
    item("popsocket", "Попсокет-держатель для телефона", ACCESSORIES, 390, null, 95, 4.3, 140, null, "", "кольцо"),
    item("tripod-160", "Штатив-трипод 1,6 м с пультом", ACCESSORIES, 1990, 2490, 12, 4.4, 77, null, "", "съёмка"),
    item("adapter-usbc-jack", "Переходник USB-C — 3,5 мм", ACCESSORIES, 490, null, 40, 4.2, 88, null, "", "адаптер"),
    item("stand-desk", "Настольная подставка для телефона", ACCESSORIES, 690, null, 3, 4.6, 41, null, "", "стол"),
    item("stylus-universal", "Стилус универсальный", ACCESSORIES, 590, null, 50, 4.0, 19, null, "", "рисование"),
    item("gift-set-iphone-15", "Подарочный набор для iPhone 15: чехол, стекло и кабель", ACCESSORIES, 2990, 3790, 10, 4.9, 33, "хит", "iPhone 15", "подарок, айфон")
).mapIndexed { index, item -> item.copy(sku = "${10001 + index}") }

class ShopServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor = Executors.newCachedThreadPool { Thread(it, "shop-stub").apply { isDaemon = true } }
    private val lock = Any()
    private val products = CATALOG.associateBy { it.id }
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, String>()
    private val lastCodes = linkedMapOf<String, String>()
    private val registrations = mutableMapOf<String, Registration>()
    private val emailCodes = mutableMapOf<String, Pair<String, JsonObject>>()
    private val resetCodes = mutableMapOf<String, String>()
    private val phoneSessions = mutableMapOf<String, PhoneSession>()
    private val telegramSessions = mutableMapOf<String, TelegramSession>()
    private val carts = mutableMapOf<String, LinkedHashMap<String, Int>>()
    private val cartUpdatedAt = mutableMapOf<String, String>()
    private val favorites = mutableMapOf<String, LinkedHashMap<String, String>>()
    private val orders = mutableListOf<Pair<String?, JsonObject>>()
    private val tickets = mutableListOf<JsonObject>()
    private val events = mutableListOf<JsonObject>()
    private val requests = mutableListOf<String>()
    internal val videos = mutableListOf(
        Video("v1", "Обзор чехлов для iPhone 15", "Силикон, кожа и прозрачные", 2_400_000, 134, mutableMapOf("like" to 12, "fire" to 4, "wow" to 1), mutableListOf()),
        Video("v2", "Как наклеить защитное стекло", "Без пузырей за 2 минуты", 1_800_000, 87, mutableMapOf("like" to 7, "fire" to 2, "wow" to 0), mutableListOf()),
        Video("v3", "Быстрая зарядка: что выбрать", "20 Вт, 65 Вт и MagSafe", 3_100_000, 56, mutableMapOf("like" to 3, "fire" to 1, "wow" to 2), mutableListOf()),
        Video("v4", "Наушники до 3000 ₽", "Сравниваем звук и шумоподавление", 2_700_000, 21, mutableMapOf("like" to 1, "fire" to 0, "wow" to 0), mutableListOf())
    )
    private var counter = 0

    /** When true, every /api call answers 503 (for tests of the fallback catalog and cart rollback). */
    @Volatile var failing: Boolean = false
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    fun start(): ShopServer {
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last code made for an email, a phone (7XXXXXXXXXX) or a phone/Telegram session id. */
    fun lastCode(target: String): String? = synchronized(lock) { lastCodes[target] ?: lastCodes[target.trim().lowercase()] }

    /** What the user does in the Telegram bot: press Start and share the contact. */
    fun confirmTelegram(sessionId: String, phone: String = "79990000001") {
        synchronized(lock) {
            val session = requireNotNull(telegramSessions[sessionId]) { "unknown Telegram session $sessionId" }
            session.phone = phone.filter(Char::isDigit)
            session.code = makeCode(sessionId)
        }
    }

    /** Names of the analytics events received so far. */
    fun events(): List<String> = synchronized(lock) { events.mapNotNull { it.str("event") } }

    /** Every /api call received, as "METHOD path" (e.g. "GET me/cart"), for tests. */
    fun requests(): List<String> = synchronized(lock) { requests.toList() }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            val guestId = exchange.requestHeaders.getFirst("X-Guest-Id")?.trim()?.takeIf { it.isNotEmpty() }
            val call = Call(exchange.requestMethod.uppercase(), path.drop(1), query, body, token, guestId)
            synchronized(lock) {
                if (path.firstOrNull() == "api") requests += "${call.method} ${call.path.joinToString("/")}"
                when {
                    path.firstOrNull() == "__stub" -> 200 to stubRoute(call)
                    path.firstOrNull() != "api" -> throw Fail(404, "NOT_FOUND")
                    failing -> throw Fail(503, "SERVICE_UNAVAILABLE")
                    else -> 200 to route(call)
                }
            }
        } catch (fail: Fail) {
            fail.status to obj("error" to fail.code)
        } catch (error: IllegalArgumentException) {
            400 to obj("error" to "BAD_REQUEST")
        } catch (error: Exception) {
            error.printStackTrace()
            500 to obj("error" to "INTERNAL_ERROR")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun stubRoute(c: Call): JsonObject = when {
        c.at("GET", "codes") -> obj("codes" to lastCodes)
        c.at("GET", "codes/*") -> obj("target" to c.path[1], "code" to (lastCode(c.path[1]) ?: throw Fail(404, "CODE_NOT_FOUND")))
        c.at("POST", "telegram/*/confirm") -> {
            if (c.path[1] !in telegramSessions) throw Fail(404, "SESSION_NOT_FOUND")
            confirmTelegram(c.path[1], c.body.str("phone") ?: "79990000001")
            obj("confirmed" to true, "sessionId" to c.path[1], "phone" to telegramSessions[c.path[1]]?.phone)
        }
        c.at("POST", "failing") -> { failing = c.body["failing"]?.toString() != "false"; obj("failing" to failing) }
        c.at("GET", "events") -> obj("items" to events)
        else -> throw Fail(404, "NOT_FOUND")
    }

    private fun route(c: Call): JsonObject = when {
        c.at("GET", "catalog") -> obj("items" to CATALOG.map(::productJson), "total" to CATALOG.size, "cache" to if (c.query["refresh"] == "true") "refreshed" else "memory")
        c.at("POST", "auth/register") -> register(c.body)
        c.at("POST", "auth/verify-registration") -> verifyRegistration(c.body)
        c.at("POST", "auth/login") -> {
            val user = users.firstOrNull { it.email == email(c.body) && it.password != null && it.password == c.body.str("password") }
            session(user ?: throw Fail(401, "INVALID_CREDENTIALS"), isNew = false)
        }
        c.at("POST", "auth/request-password-reset") -> {
            val email = email(c.body)
            if (users.any { it.email == email }) resetCodes[email] = makeCode(email)
            obj("accepted" to true, "email" to email, "emailSent" to true, "provider" to "stub", "nextStep" to "reset_password")
        }
        c.at("POST", "auth/reset-password") -> {
            val email = email(c.body)
            if (resetCodes[email] == null || resetCodes[email] != c.body.str("code")?.trim()) throw Fail(400, "CODE_INVALID")
            val user = users.first { it.email == email }
            user.password = password(c.body)
            resetCodes.remove(email)
            session(user, isNew = false, "reset" to true)
        }
        c.at("POST", "auth/request-email-code") -> {
            val email = email(c.body)
            emailCodes[email] = makeCode(email) to c.body
            obj("accepted" to true, "email" to email, "emailSent" to true, "provider" to "stub", "nextStep" to "verify_email_code")
        }
        c.at("POST", "auth/verify-email-code") -> {
            val email = email(c.body)
            val (code, request) = emailCodes[email] ?: throw Fail(400, "CODE_INVALID")
            if (code != c.body.str("code")?.trim()) throw Fail(400, "CODE_INVALID")
            emailCodes.remove(email)
            val existing = users.firstOrNull { it.email == email }
            val user = existing ?: newUser(email, request.str("login").orEmpty().trim(), request.str("phone").orEmpty().trim(), null, "email")
            user.emailVerified = true
            session(user, isNew = existing == null)
        }
        c.at("POST", "auth/phone/start") -> phoneStart(c.body)
        c.at("GET", "auth/phone/status/*") -> {
            val s = phoneSessions[c.path[3]] ?: throw Fail(404, "SESSION_NOT_FOUND")
            obj("status" to "pending", "expiresAt" to s.expiresAt.toString(), "verified" to false)
        }
        c.at("POST", "auth/phone/resend") -> {
            val id = c.body.need("sessionId")
            val s = phoneSessions[id] ?: throw Fail(404, "SESSION_NOT_FOUND")
            if (System.currentTimeMillis() - s.sentAt < SMS_COOLDOWN_MS) throw Fail(429, "SMS_COOLDOWN_ACTIVE")
            s.code = makeCode(id, s.phone)
            s.sentAt = System.currentTimeMillis()
            phoneAnswer(id, s)
        }
        c.at("POST", "auth/phone/verify") -> {
            val id = c.body.need("sessionId")
            val s = phoneSessions[id] ?: throw Fail(404, "SESSION_NOT_FOUND")
            if (s.expiresAt < Instant.now()) throw Fail(410, "CODE_EXPIRED")
            if (s.code != c.body.str("code")?.trim()) throw Fail(400, "CODE_INVALID")
            phoneSessions.remove(id)
            signInByPhone(s.phone, null, null, "sms")
        }
        c.at("POST", "auth/telegram/start") -> {
            val id = UUID.randomUUID().toString()
            val s = TelegramSession(UUID.randomUUID().toString().replace("-", ""), c.body.str("name")?.trim(), c.body.str("email")?.trim()?.lowercase(), Instant.now().plusSeconds(600))
            telegramSessions[id] = s
            val payload = "auth_" + id.replace("-", "")
            obj("accepted" to true, "sessionId" to id, "appToken" to s.appToken, "botUrl" to "https://t.me/gallavik_shop_bot?start=$payload",
                "startPayload" to payload, "expiresAt" to s.expiresAt.toString(), "nextStep" to "open_telegram_bot")
        }
        c.at("GET", "auth/telegram/status/*") -> {
            val s = telegramSession(c.path[3], c.query["appToken"])
            obj("status" to if (s.phone == null) "pending" else "contact_verified", "expiresAt" to s.expiresAt.toString(), "verified" to (s.phone != null))
        }
        c.at("POST", "auth/telegram/complete") -> {
            val id = c.body.need("sessionId")
            val s = telegramSession(id, c.body.str("appToken"))
            val phone = s.phone ?: throw Fail(409, "TELEGRAM_NOT_CONFIRMED")
            telegramSessions.remove(id)
            signInByPhone(phone, s.name, s.email, "telegram")
        }
        c.at("POST", "auth/telegram/verify") -> {
            val id = c.body.need("sessionId")
            val s = telegramSession(id, null)
            if (s.phone == null || s.code != c.body.str("code")?.trim()) throw Fail(400, "CODE_INVALID")
            telegramSessions.remove(id)
            signInByPhone(s.phone!!, s.name, s.email, "telegram")
        }
        c.at("PATCH", "me/profile") -> {
            val user = customer(c) ?: throw Fail(401, "UNAUTHORIZED")
            user.login = c.body.need("name").takeIf { it.length >= 2 } ?: throw Fail(400, "NAME_INVALID")
            session(user, isNew = false, token = c.token)
        }
        c.at("GET", "me/cart") -> cartJson(owner(c))
        c.at("DELETE", "me/cart") -> changeCart(owner(c)) { it.clear() }
        c.at("PUT", "me/cart") -> {
            val items = (c.body["items"] as? JsonArray ?: throw Fail(400, "VALIDATION_FAILED")).map { it.jsonObject }
            items.forEach { product(it.need("productId")) }
            changeCart(owner(c)) { cart -> cart.clear(); items.forEach { setQuantity(cart, it.need("productId"), it.int("quantity") ?: 0) } }
        }
        c.at("POST", "me/cart/items") -> {
            val id = product(c.body.need("productId")).id
            changeCart(owner(c)) { setQuantity(it, id, c.body.int("quantity") ?: throw Fail(400, "VALIDATION_FAILED")) }
        }
        c.at("POST", "me/cart/items/increment") -> {
            val id = product(c.body.need("productId")).id
            changeCart(owner(c)) { setQuantity(it, id, (it[id] ?: 0) + (c.body.int("delta") ?: 1)) }
        }
        c.at("DELETE", "me/cart/items/*") -> changeCart(owner(c)) { it.remove(c.path[3]) }
        c.at("POST", "me/cart/merge") -> {
            val key = owner(c, customerOnly = true)
            val guest = carts.remove("guest:" + c.body.need("guestId")).orEmpty()
            changeCart(key) { cart -> guest.forEach { (id, quantity) -> cart[id] = (cart[id] ?: 0) + quantity } }
        }
        c.at("GET", "me/favorites") -> favoritesJson(owner(c))
        c.at("DELETE", "me/favorites") -> { favorites.remove(owner(c)); favoritesJson(owner(c)) }
        c.at("POST", "me/favorites/merge") -> {
            val key = owner(c, customerOnly = true)
            val guest = favorites.remove("guest:" + c.body.need("guestId")).orEmpty()
            val mine = favorites.getOrPut(key) { linkedMapOf() }
            guest.forEach { (id, at) -> mine.putIfAbsent(id, at) }
            favoritesJson(key)
        }
        c.at("POST", "me/favorites/*") -> {
            val id = product(c.path[2]).id
            favorites.getOrPut(owner(c)) { linkedMapOf() }.putIfAbsent(id, now())
            favoritesJson(owner(c))
        }
        c.at("DELETE", "me/favorites/*") -> { favorites[owner(c)]?.remove(c.path[2]); favoritesJson(owner(c)) }
        c.at("POST", "orders") -> createOrder(c)
        c.at("GET", "customers/*/orders") -> {
            val user = customer(c) ?: throw Fail(401, "UNAUTHORIZED")
            if (user.id != c.path[1]) throw Fail(403, "CUSTOMER_ORDER_PROFILE_MISMATCH")
            val mine = orders.filter { it.first == user.id }.map { it.second }.reversed()
            obj("items" to mine, "total" to mine.size)
        }
        c.at("POST", "support/tickets") -> {
            val message = c.body.need("message")
            val number = tickets.size + 1
            val ticket = obj(
                "id" to "ticket-$number", "publicNumber" to "SUP-${1000 + number}", "topic" to (c.body.str("topic") ?: "app"),
                "subject" to (c.body.str("subject") ?: message.take(90)), "message" to message, "status" to "open",
                "priority" to (c.body.str("priority") ?: "normal"), "platform" to (c.body.str("platform") ?: "android"),
                "productId" to c.body.str("productId"), "productName" to c.body.str("productName"), "createdAt" to now(),
                "customerId" to c.token?.let { tokens[it] }, "appVersion" to c.body.str("appVersion"), "metadata" to c.body["metadata"]
            )
            tickets += ticket
            obj("ticket" to ticket)
        }
        c.at("GET", "videos") -> obj("items" to videos.map(::videoJson))
        c.at("POST", "videos/*/views") -> { val v = video(c.path[1]); v.views++; obj("accepted" to true, "viewCount" to v.views) }
        c.at("POST", "videos/*/reactions") -> {
            val v = video(c.path[1])
            val reaction = c.body.need("reaction").takeIf { it in v.reactions } ?: throw Fail(400, "REACTION_INVALID")
            v.reactions[reaction] = v.reactions.getValue(reaction) + 1
            obj("accepted" to true, "reactionCounts" to v.reactions)
        }
        c.at("GET", "videos/*/comments") -> video(c.path[1]).comments.let { obj("items" to it, "total" to it.size) }
        c.at("POST", "videos/*/comments") -> {
            val v = video(c.path[1])
            val comment = obj("id" to "comment-${++counter}", "author" to (c.body.str("author")?.trim()?.ifEmpty { null } ?: "Гость"),
                "avatarId" to c.body.str("avatarId"), "text" to c.body.need("text"), "createdAt" to now())
            v.comments.add(0, comment)
            obj("accepted" to true, "comment" to comment)
        }
        c.at("POST", "analytics/events") -> {
            val event = obj("eventId" to "event-${events.size + 1}", "receivedAt" to now()) + c.body
            c.body.need("event")
            events += JsonObject(event)
            obj("accepted" to true, "eventId" to event["eventId"], "event" to c.body.str("event"), "stored" to true)
        }
        else -> throw Fail(404, "NOT_FOUND")
    }

    private fun register(body: JsonObject): JsonObject {
        val email = email(body)
        if (users.any { it.email == email && it.password != null }) throw Fail(409, "EMAIL_TAKEN")
        val login = body.need("login").takeIf { it.length >= 2 } ?: throw Fail(400, "NAME_INVALID")
        registrations[email] = Registration(email, login, body.need("phone"), password(body), makeCode(email))
        return obj("accepted" to true, "email" to email, "emailSent" to true, "provider" to "stub", "nextStep" to "verify_registration")
    }

    private fun verifyRegistration(body: JsonObject): JsonObject {
        val email = email(body)
        val pending = registrations[email]?.takeIf { it.code == body.str("code")?.trim() } ?: throw Fail(400, "CODE_INVALID")
        registrations.remove(email)
        val existing = users.firstOrNull { it.email == email }
        val user = existing?.apply { login = pending.login; phone = pending.phone; password = pending.password }
            ?: newUser(email, pending.login, pending.phone, pending.password, "email")
        user.emailVerified = true
        return session(user, isNew = existing == null)
    }

    private fun phoneStart(body: JsonObject): JsonObject {
        val phone = body.need("phone").filter { it.isDigit() }
        if (!PHONE.matches(phone)) throw Fail(400, "PHONE_INVALID")
        val id = UUID.randomUUID().toString()
        val s = PhoneSession(phone, makeCode(id, phone), System.currentTimeMillis(), Instant.now().plusSeconds(600))
        phoneSessions[id] = s
        return phoneAnswer(id, s)
    }

    private fun phoneAnswer(id: String, s: PhoneSession) = obj("accepted" to true, "sessionId" to id, "phone" to s.phone, "smsSent" to true,
        "deliverySent" to true, "provider" to "stub", "expiresAt" to s.expiresAt.toString(), "nextStep" to "verify_code")

    private fun signInByPhone(phone: String, name: String?, email: String?, provider: String): JsonObject {
        val existing = users.firstOrNull { it.phone == phone }
        val user = existing ?: newUser(email.orEmpty(), name.orEmpty(), phone, null, provider)
        return session(user, isNew = existing == null)
    }

    private fun telegramSession(id: String, appToken: String?): TelegramSession {
        val s = telegramSessions[id] ?: throw Fail(404, "SESSION_NOT_FOUND")
        if (!appToken.isNullOrBlank() && appToken != s.appToken) throw Fail(403, "TELEGRAM_TOKEN_MISMATCH")
        if (s.expiresAt < Instant.now()) throw Fail(410, "SESSION_EXPIRED")
        return s
    }

    private fun createOrder(c: Call): JsonObject {
        val user = customer(c)
        val customer = c.body["customer"] as? JsonObject ?: throw Fail(422, "ORDER_VALIDATION_FAILED")
        val delivery = c.body["delivery"] as? JsonObject ?: throw Fail(422, "ORDER_VALIDATION_FAILED")
        val customerId = customer.str("id")
        if (customerId != null && customerId != user?.id) throw Fail(403, "CUSTOMER_ORDER_PROFILE_MISMATCH")
        val name = customer.str("name")?.trim().orEmpty()
        val phone = customer.str("phone")?.trim().orEmpty()
        val email = customer.str("email")?.trim()
        val type = delivery.str("type")
        val address = delivery.str("address")?.trim()?.ifEmpty { null }
        val lines = (c.body["items"] as? JsonArray).orEmpty().map { it.jsonObject }
            .map { (it.str("productId")?.let(products::get) ?: throw Fail(422, "ORDER_VALIDATION_FAILED")) to (it.int("quantity") ?: 0) }
        if (name.length < 2 || phone.count(Char::isDigit) < 7 || (email != null && "@" !in email) || type !in setOf("delivery", "pickup") ||
            (type == "delivery" && address == null) || lines.isEmpty() || lines.any { it.second <= 0 }
        ) throw Fail(422, "ORDER_VALIDATION_FAILED")
        val number = orders.size + 1
        val id = "order-$number"
        val total = lines.sumOf { (item, quantity) -> item.price * quantity }
        val createdAt = now()
        orders += user?.id to obj(
            "id" to id, "publicNumber" to "GV-${10000 + number}", "status" to "new", "total" to total, "createdAt" to createdAt, "updatedAt" to createdAt,
            "delivery" to mapOf("type" to type, "address" to address, "timeSlot" to (delivery.str("courierInterval") ?: delivery.str("timeSlot"))),
            "customer" to mapOf("id" to user?.id, "name" to name, "phone" to phone, "email" to email, "comment" to customer.str("comment")),
            "comment" to customer.str("comment"),
            "items" to lines.mapIndexed { index, (item, quantity) ->
                mapOf("id" to "$id-${index + 1}", "productId" to item.id, "name" to item.name, "sku" to item.sku, "quantity" to quantity, "price" to item.price)
            }
        )
        (user?.let { "customer:" + it.id } ?: c.guestId?.let { "guest:$it" })?.let(carts::remove)
        return obj("id" to id, "publicNumber" to "GV-${10000 + number}", "status" to "new", "total" to total,
            "items" to lines.map { (item, quantity) -> mapOf("productId" to item.id, "quantity" to quantity, "name" to item.name, "price" to item.price) })
    }

    private fun customer(c: Call): User? {
        val token = c.token ?: return null
        val id = tokens[token] ?: throw Fail(401, "UNAUTHORIZED")
        return users.first { it.id == id }
    }

    /** The cart/favourites key: the Bearer customer, else the X-Guest-Id guest. */
    private fun owner(c: Call, customerOnly: Boolean = false): String {
        customer(c)?.let { return "customer:" + it.id }
        if (customerOnly || c.guestId == null) throw Fail(401, "UNAUTHORIZED")
        return "guest:" + c.guestId
    }

    private fun newUser(email: String, login: String, phone: String, password: String?, provider: String) =
        User("customer-${users.size + 1}", email, login, phone, password, provider, false).also { users += it }

    private fun session(user: User, isNew: Boolean, vararg extra: Pair<String, Any?>, token: String? = null): JsonObject {
        val t = token ?: ("token-" + UUID.randomUUID()).also { tokens[it] = user.id }
        val userJson = mapOf("id" to user.id, "email" to user.email, "login" to user.login, "phone" to user.phone,
            "emailVerified" to user.emailVerified, "authProvider" to user.provider)
        return obj("verified" to true, "authenticated" to true, "token" to t, "user" to userJson,
            "isNewCustomer" to isNew, "profileComplete" to user.login.isNotBlank(), *extra)
    }

    private fun makeCode(vararg targets: String): String {
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        targets.forEach { lastCodes[it] = code }
        println("[stub] code for ${targets.joinToString(" / ")}: $code")
        return code
    }

    private fun email(body: JsonObject) = body.need("email").lowercase().takeIf { "@" in it } ?: throw Fail(400, "EMAIL_INVALID")
    private fun password(body: JsonObject) = body.need("password").takeIf { it.length >= 8 } ?: throw Fail(400, "PASSWORD_TOO_SHORT")
    private fun product(id: String) = products[id] ?: throw Fail(404, "PRODUCT_NOT_FOUND")
    private fun video(id: String) = videos.firstOrNull { it.id == id } ?: throw Fail(404, "VIDEO_NOT_FOUND")
    private fun setQuantity(cart: MutableMap<String, Int>, id: String, quantity: Int) { if (quantity <= 0) cart.remove(id) else cart[id] = quantity }

    private fun changeCart(key: String, change: (LinkedHashMap<String, Int>) -> Unit): JsonObject {
        change(carts.getOrPut(key) { linkedMapOf() })
        cartUpdatedAt[key] = now()
        return cartJson(key)
    }

    private fun cartJson(key: String): JsonObject {
        val lines = carts[key].orEmpty().mapNotNull { (id, quantity) -> products[id]?.let { it to quantity } }
        return obj("cart" to mapOf(
            "items" to lines.map { (item, quantity) -> mapOf("productId" to item.id, "quantity" to quantity, "product" to cartProductJson(item)) },
            "itemCount" to lines.sumOf { it.second },
            "total" to lines.sumOf { (item, quantity) -> item.price * quantity },
            "oldTotal" to lines.sumOf { (item, quantity) -> (item.oldPrice ?: item.price) * quantity },
            "updatedAt" to cartUpdatedAt[key]
        ))
    }

    private fun favoritesJson(key: String): JsonObject {
        val saved = favorites[key].orEmpty().filterKeys { it in products }
        return obj("favorites" to mapOf(
            "items" to saved.map { (id, at) -> mapOf("productId" to id, "product" to cartProductJson(products.getValue(id)), "createdAt" to at) },
            "productIds" to saved.keys.toList()
        ))
    }

    private fun productJson(p: Item) = obj("id" to p.id, "sku" to p.sku, "name" to p.name, "category" to p.category, "price" to p.price,
        "oldPrice" to p.oldPrice, "stock" to p.stock, "rating" to p.rating, "reviews" to p.reviews, "badge" to p.badge,
        "description" to DESCRIPTIONS[p.category], "compatibility" to p.compatibility, "tags" to p.tags)

    private fun cartProductJson(p: Item) = mapOf("id" to p.id, "sku" to p.sku, "name" to p.name, "price" to p.price,
        "oldPrice" to p.oldPrice, "category" to p.category, "stock" to p.stock)

    private fun videoJson(v: Video) = obj("id" to v.id, "title" to v.title, "subtitle" to v.subtitle, "fileName" to "${v.id.drop(1)}.mp4",
        "videoUrl" to "/media/${v.id.drop(1)}.mp4", "mimeType" to "video/mp4", "sizeBytes" to v.sizeBytes, "reactionCounts" to v.reactions,
        "commentCount" to v.comments.size, "viewCount" to v.views)

    private companion object {
        const val SMS_COOLDOWN_MS = 1_000L
        val PHONE = Regex("7\\d{10}")
    }
}

private fun now() = Instant.now().toString()

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
private fun JsonObject.need(key: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "VALIDATION_FAILED")

/** Builds JSON from plain values; null entries are left out, as the client expects. */
private fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

private fun obj(vararg pairs: Pair<String, Any?>) = json(pairs.toMap()) as JsonObject

fun main(args: Array<String>) {
    val port = System.getProperty("gallavik.stub.port")?.toIntOrNull() ?: args.firstOrNull()?.toIntOrNull() ?: 5000
    val server = ShopServer(port).start()
    println("[stub] GallaVik shop stub listening at ${server.baseUrl}")
    CountDownLatch(1).await()
}
