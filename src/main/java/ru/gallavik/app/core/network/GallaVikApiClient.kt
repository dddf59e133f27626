/*
 * Talks to the shop's REST backend over HTTP for the catalog, several sign-in flows, cart,
 * favorites, orders, support tickets, the video feed and analytics. Each public suspend method
 * builds a relative path and a typed payload, then calls get, post, put, patch or delete. The
 * three body-carrying verbs share sendBody. Every request switches to Dispatchers.IO, gets
 * optional bearer and guest headers from applyAuthHeaders, and ends in execute, which runs the
 * call, logs it and decodes the reply with the shared Json. Failures reach callers as IOException
 * carrying a user-facing message from readableServerMessage; trackEvent is the one method that
 * swallows them.
 */
package ru.gallavik.app.core.network

import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.gallavik.app.domain.model.AnalyticsEventPayload
import ru.gallavik.app.domain.model.AnalyticsEventResponse
import ru.gallavik.app.domain.model.AuthCodeResponse
import ru.gallavik.app.domain.model.AuthCodeVerifyPayload
import ru.gallavik.app.domain.model.AuthLoginPayload
import ru.gallavik.app.domain.model.AuthPasswordResetPayload
import ru.gallavik.app.domain.model.AuthPasswordResetRequestPayload
import ru.gallavik.app.domain.model.AuthRegisterPayload
import ru.gallavik.app.domain.model.AuthRequestPayload
import ru.gallavik.app.domain.model.AuthSessionPayload
import ru.gallavik.app.domain.model.AuthSessionResponse
import ru.gallavik.app.domain.model.AuthStatusResponse
import ru.gallavik.app.domain.model.AuthVerifyPayload
import ru.gallavik.app.domain.model.CartDto
import ru.gallavik.app.domain.model.CartIncrementPayload
import ru.gallavik.app.domain.model.CartItemMutationPayload
import ru.gallavik.app.domain.model.CartReplacePayload
import ru.gallavik.app.domain.model.CartResponse
import ru.gallavik.app.domain.model.CatalogResponse
import ru.gallavik.app.domain.model.CreateOrderPayload
import ru.gallavik.app.domain.model.CreatedOrderResponse
import ru.gallavik.app.domain.model.CustomerOrdersResponse
import ru.gallavik.app.domain.model.EmptyPayload
import ru.gallavik.app.domain.model.FavoritesDto
import ru.gallavik.app.domain.model.FavoritesResponse
import ru.gallavik.app.domain.model.GuestMergePayload
import ru.gallavik.app.domain.model.PhoneAuthStartPayload
import ru.gallavik.app.domain.model.PhoneAuthStartResponse
import ru.gallavik.app.domain.model.ProfileNamePayload
import ru.gallavik.app.domain.model.SupportTicketCreatePayload
import ru.gallavik.app.domain.model.SupportTicketResponse
import ru.gallavik.app.domain.model.TelegramAuthStartPayload
import ru.gallavik.app.domain.model.TelegramAuthStartResponse
import ru.gallavik.app.domain.model.VideoCommentPayload
import ru.gallavik.app.domain.model.VideoCommentResponse
import ru.gallavik.app.domain.model.VideoCommentsResponse
import ru.gallavik.app.domain.model.VideoFeedResponse
import ru.gallavik.app.domain.model.VideoReactionPayload
import ru.gallavik.app.domain.model.VideoReactionResponse
import ru.gallavik.app.domain.model.VideoViewResponse

/**
 * The client and Json defaults live in the companion object, so instances built without those
 * arguments share one OkHttpClient, including its connection pool.
 */
class GallaVikApiClient(
    baseUrl: String,
    private val client: OkHttpClient = defaultClient,
    private val json: Json = defaultJson
) {
    /**
     * Trailing slashes are stripped so url() can join with exactly one slash; for example
     * "host/api//" becomes "host/api".
     */
    val baseUrl: String = baseUrl.trimEnd('/')

    companion object {
        // Tag shared by the debug, warning and error logs in execute.
        private const val TAG = "GallaVikApi"
        // Media type given to every body that sendBody builds.
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        private val defaultJson = Json {
            // Lets the server add response fields without breaking decoding.
            ignoreUnknownKeys = true
            // Null properties are left out of encoded bodies, so for example startTelegramAuth
            // sends only the fields that are non-null.
            explicitNulls = false
            // Accepts relaxed JSON input, such as unquoted string values.
            isLenient = true
            // A null or unknown value for a property that has a default decodes to that default
            // instead of failing.
            coerceInputValues = true
        }

        // Timeouts are 15 s to connect, 30 s per read and 15 s per write. retryOnConnectionFailure
        // lets OkHttp retry some connection-level failures on its own before execute sees an
        // error.
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * The millisecond timestamp makes every catalog URL unique, so caches along the way miss even
     * without the no-cache headers. With forceRefresh it yields
     * "catalog?lite=1&refresh=true&_=<millis>", and otherwise the same without refresh.
     */
    suspend fun fetchCatalog(forceRefresh: Boolean = false): CatalogResponse {
        val nocache = "_=${System.currentTimeMillis()}"
        val path = if (forceRefresh) "catalog?lite=1&refresh=true&$nocache" else "catalog?lite=1&$nocache"
        return get(path, CatalogResponse.serializer(), noCache = true)
    }

    /**
     * The payload is built positionally, so the argument order email, login, phone must match
     * AuthRequestPayload's constructor.
     */
    suspend fun requestEmailCode(email: String, login: String, phone: String): AuthCodeResponse =
        post(
            path = "auth/request-email-code",
            body = AuthRequestPayload(email, login, phone),
            bodySerializer = AuthRequestPayload.serializer(),
            responseSerializer = AuthCodeResponse.serializer()
        )

    /**
     * Any null argument is omitted from the JSON body because explicitNulls is off.
     */
    suspend fun startTelegramAuth(name: String?, email: String?, city: String?): TelegramAuthStartResponse =
        post(
            path = "auth/telegram/start",
            body = TelegramAuthStartPayload(name, email, city),
            bodySerializer = TelegramAuthStartPayload.serializer(),
            responseSerializer = TelegramAuthStartResponse.serializer()
        )

    /**
     * The appToken query is added only for a non-blank token, so null, "" and "  " all give a bare
     * "auth/telegram/status/<id>".
     */
    suspend fun fetchTelegramAuthStatus(sessionId: String, appToken: String?): AuthStatusResponse {
        val query = appToken?.takeIf { it.isNotBlank() }?.let { "?appToken=${urlEncode(it)}" }.orEmpty()
        return get(
            path = "auth/telegram/status/${urlEncode(sessionId)}$query",
            responseSerializer = AuthStatusResponse.serializer()
        )
    }

    /**
     * Sends the code the user entered for an existing session and returns the session reply.
     */
    suspend fun verifyTelegramAuth(sessionId: String, code: String): AuthSessionResponse =
        post(
            path = "auth/telegram/verify",
            body = AuthCodeVerifyPayload(sessionId = sessionId, code = code),
            bodySerializer = AuthCodeVerifyPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * Unlike fetchTelegramAuthStatus, a blank appToken is sent as is here. Only a null token is
     * dropped, by the explicitNulls setting.
     */
    suspend fun completeTelegramAuth(sessionId: String, appToken: String?): AuthSessionResponse =
        post(
            path = "auth/telegram/complete",
            body = AuthSessionPayload(sessionId = sessionId, appToken = appToken),
            bodySerializer = AuthSessionPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * Starts the phone flow. A null name is omitted from the body.
     */
    suspend fun startPhoneAuth(phone: String, name: String?): PhoneAuthStartResponse =
        post(
            path = "auth/phone/start",
            body = PhoneAuthStartPayload(phone, name),
            bodySerializer = PhoneAuthStartPayload.serializer(),
            responseSerializer = PhoneAuthStartResponse.serializer()
        )

    /**
     * Unlike the other status call, this one takes no app token and never adds a query string.
     */
    suspend fun fetchPhoneAuthStatus(sessionId: String): AuthStatusResponse =
        get(
            path = "auth/phone/status/${urlEncode(sessionId)}",
            responseSerializer = AuthStatusResponse.serializer()
        )

    /**
     * Reuses AuthSessionPayload with only sessionId set. It returns the same response type as
     * startPhoneAuth.
     */
    suspend fun resendPhoneAuth(sessionId: String): PhoneAuthStartResponse =
        post(
            path = "auth/phone/resend",
            body = AuthSessionPayload(sessionId = sessionId),
            bodySerializer = AuthSessionPayload.serializer(),
            responseSerializer = PhoneAuthStartResponse.serializer()
        )

    /**
     * Same body shape as verifyTelegramAuth, posted to the phone endpoint.
     */
    suspend fun verifyPhoneAuth(sessionId: String, code: String): AuthSessionResponse =
        post(
            path = "auth/phone/verify",
            body = AuthCodeVerifyPayload(sessionId = sessionId, code = code),
            bodySerializer = AuthCodeVerifyPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * This is the only PATCH call. A null or blank token means no Authorization header is sent.
     */
    suspend fun updateProfileName(name: String, token: String?): AuthSessionResponse =
        patch(
            path = "me/profile",
            body = ProfileNamePayload(name = name),
            bodySerializer = ProfileNamePayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer(),
            bearerToken = token
        )

    /**
     * Exchanges an emailed code for a session.
     */
    suspend fun verifyEmailCode(email: String, code: String): AuthSessionResponse =
        post(
            path = "auth/verify-email-code",
            body = AuthVerifyPayload(email = email, code = code),
            bodySerializer = AuthVerifyPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * Payload arguments are positional, so their order must match AuthRegisterPayload.
     */
    suspend fun register(email: String, login: String, phone: String, password: String): AuthCodeResponse =
        post(
            path = "auth/register",
            body = AuthRegisterPayload(email, login, phone, password),
            bodySerializer = AuthRegisterPayload.serializer(),
            responseSerializer = AuthCodeResponse.serializer()
        )

    /**
     * Completes the registration that register started, using the code sent to the same email.
     */
    suspend fun verifyRegistration(email: String, code: String): AuthSessionResponse =
        post(
            path = "auth/verify-registration",
            body = AuthVerifyPayload(email = email, code = code),
            bodySerializer = AuthVerifyPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * Password sign-in. It goes straight to a session, without the code step.
     */
    suspend fun login(email: String, password: String): AuthSessionResponse =
        post(
            path = "auth/login",
            body = AuthLoginPayload(email = email, password = password),
            bodySerializer = AuthLoginPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * Returns the code-request reply, with no session. resetPassword then finishes the flow.
     */
    suspend fun requestPasswordReset(email: String): AuthCodeResponse =
        post(
            path = "auth/request-password-reset",
            body = AuthPasswordResetRequestPayload(email = email),
            bodySerializer = AuthPasswordResetRequestPayload.serializer(),
            responseSerializer = AuthCodeResponse.serializer()
        )

    /**
     * Positional payload: email, code, new password.
     */
    suspend fun resetPassword(email: String, code: String, password: String): AuthSessionResponse =
        post(
            path = "auth/reset-password",
            body = AuthPasswordResetPayload(email, code, password),
            bodySerializer = AuthPasswordResetPayload.serializer(),
            responseSerializer = AuthSessionResponse.serializer()
        )

    /**
     * The bearer and guest headers are applied independently, so an order can carry both, one or
     * neither.
     */
    suspend fun createOrder(payload: CreateOrderPayload, token: String?, guestId: String? = null): CreatedOrderResponse =
        post(
            path = "orders",
            body = payload,
            bodySerializer = CreateOrderPayload.serializer(),
            responseSerializer = CreatedOrderResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )

    /**
     * Like every cart call, this unwraps the cart from the CartResponse wrapper and discards the
     * rest of the reply.
     */
    suspend fun fetchCart(guestId: String?, token: String?): CartDto {
        val response = get(
            path = "me/cart",
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * Sends an absolute quantity for the product, unlike incrementCartItem, which sends a change.
     */
    suspend fun setCartItem(productId: String, quantity: Int, guestId: String?, token: String?): CartDto {
        val response = post(
            path = "me/cart/items",
            body = CartItemMutationPayload(productId = productId, quantity = quantity),
            bodySerializer = CartItemMutationPayload.serializer(),
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * Sends a delta rather than a target quantity.
     */
    suspend fun incrementCartItem(productId: String, delta: Int, guestId: String?, token: String?): CartDto {
        val response = post(
            path = "me/cart/items/increment",
            body = CartIncrementPayload(productId = productId, delta = delta),
            bodySerializer = CartIncrementPayload.serializer(),
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * The product id is URL-encoded into the path, so an id containing '/' stays one path segment.
     */
    suspend fun removeCartItem(productId: String, guestId: String?, token: String?): CartDto {
        val response = delete(
            path = "me/cart/items/${urlEncode(productId)}",
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * Uses the same "me/cart" path as fetchCart and replaceCart; only the HTTP verb differs.
     */
    suspend fun clearCart(guestId: String?, token: String?): CartDto {
        val response = delete(
            path = "me/cart",
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * This is the only PUT call. It sends the whole item list in one body.
     */
    suspend fun replaceCart(items: List<CartItemMutationPayload>, guestId: String?, token: String?): CartDto {
        val response = put(
            path = "me/cart",
            body = CartReplacePayload(items = items),
            bodySerializer = CartReplacePayload.serializer(),
            responseSerializer = CartResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.cart
    }

    /**
     * Here the guest id goes in the body, not in the X-Guest-Id header; only the bearer token is
     * set as a header.
     */
    suspend fun mergeGuestCartIntoCustomer(guestId: String, token: String): CartDto {
        val response = post(
            path = "me/cart/merge",
            body = GuestMergePayload(guestId = guestId),
            bodySerializer = GuestMergePayload.serializer(),
            responseSerializer = CartResponse.serializer(),
            bearerToken = token
        )
        return response.cart
    }

    /**
     * Favorites mirror the cart calls and unwrap FavoritesResponse.favorites.
     */
    suspend fun fetchFavorites(guestId: String?, token: String?): FavoritesDto {
        val response = get(
            path = "me/favorites",
            responseSerializer = FavoritesResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.favorites
    }

    /**
     * Sends EmptyPayload because sendBody always encodes a body.
     */
    suspend fun addFavorite(productId: String, guestId: String?, token: String?): FavoritesDto {
        val response = post(
            path = "me/favorites/${urlEncode(productId)}",
            body = EmptyPayload(),
            bodySerializer = EmptyPayload.serializer(),
            responseSerializer = FavoritesResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.favorites
    }

    /**
     * Same encoded path as addFavorite, using DELETE.
     */
    suspend fun removeFavorite(productId: String, guestId: String?, token: String?): FavoritesDto {
        val response = delete(
            path = "me/favorites/${urlEncode(productId)}",
            responseSerializer = FavoritesResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.favorites
    }

    /**
     * DELETE on the collection path.
     */
    suspend fun clearFavorites(guestId: String?, token: String?): FavoritesDto {
        val response = delete(
            path = "me/favorites",
            responseSerializer = FavoritesResponse.serializer(),
            bearerToken = token,
            guestId = guestId
        )
        return response.favorites
    }

    /**
     * As with the cart merge, the guest id travels in the body, and the token is the only header.
     */
    suspend fun mergeGuestFavoritesIntoCustomer(guestId: String, token: String): FavoritesDto {
        val response = post(
            path = "me/favorites/merge",
            body = GuestMergePayload(guestId = guestId),
            bodySerializer = GuestMergePayload.serializer(),
            responseSerializer = FavoritesResponse.serializer(),
            bearerToken = token
        )
        return response.favorites
    }

    /**
     * Sends no guest header. The customer id is URL-encoded into the path.
     */
    suspend fun fetchCustomerOrders(customerId: String, token: String?): CustomerOrdersResponse =
        get(
            path = "customers/${urlEncode(customerId)}/orders",
            responseSerializer = CustomerOrdersResponse.serializer(),
            bearerToken = token
        )

    /**
     * The caller builds the whole payload; this method only adds the optional bearer header.
     */
    suspend fun createSupportTicket(payload: SupportTicketCreatePayload, token: String?): SupportTicketResponse =
        post(
            path = "support/tickets",
            body = payload,
            bodySerializer = SupportTicketCreatePayload.serializer(),
            responseSerializer = SupportTicketResponse.serializer(),
            bearerToken = token
        )

    /**
     * Uses the same cache-busting as fetchCatalog: a timestamp query plus no-cache headers.
     */
    suspend fun fetchVideos(): VideoFeedResponse =
        get(
            path = "videos?_=${System.currentTimeMillis()}",
            responseSerializer = VideoFeedResponse.serializer(),
            noCache = true
        )

    /**
     * None of the video calls set a bearer or guest header.
     */
    suspend fun sendVideoReaction(videoId: String, reaction: String): VideoReactionResponse =
        post(
            path = "videos/${urlEncode(videoId)}/reactions",
            body = VideoReactionPayload(reaction = reaction),
            bodySerializer = VideoReactionPayload.serializer(),
            responseSerializer = VideoReactionResponse.serializer()
        )

    /**
     * Posts an empty payload; the video id in the path is the only data sent.
     */
    suspend fun sendVideoView(videoId: String): VideoViewResponse =
        post(
            path = "videos/${urlEncode(videoId)}/views",
            body = EmptyPayload(),
            bodySerializer = EmptyPayload.serializer(),
            responseSerializer = VideoViewResponse.serializer()
        )

    suspend fun fetchVideoComments(videoId: String): VideoCommentsResponse =
        get(
            path = "videos/${urlEncode(videoId)}/comments",
            responseSerializer = VideoCommentsResponse.serializer()
        )

    /**
     * The caller builds the comment payload.
     */
    suspend fun sendVideoComment(videoId: String, payload: VideoCommentPayload): VideoCommentResponse =
        post(
            path = "videos/${urlEncode(videoId)}/comments",
            body = payload,
            bodySerializer = VideoCommentPayload.serializer(),
            responseSerializer = VideoCommentResponse.serializer()
        )

    /**
     * Не бросает при ошибке.
     */
    suspend fun trackEvent(payload: AnalyticsEventPayload) {
        // The reply is discarded. runCatching turns any exception into an ignored Result, so the
        // method always returns normally. A failed request is still logged as a warning by
        // execute.
        runCatching {
            post(
                path = "analytics/events",
                body = payload,
                bodySerializer = AnalyticsEventPayload.serializer(),
                responseSerializer = AnalyticsEventResponse.serializer()
            )
        }
    }

    /**
     * Runs on Dispatchers.IO because execute blocks the thread for the whole call.
     */
    private suspend fun <Response> get(
        path: String,
        responseSerializer: KSerializer<Response>,
        bearerToken: String? = null,
        guestId: String? = null,
        noCache: Boolean = false
    ): Response = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(url(path))
        if (noCache) {
            builder.header("Cache-Control", "no-cache")
            builder.header("Pragma", "no-cache")
        }
        // Auth headers are added last. header() replaces any earlier value with the same name.
        val request = applyAuthHeaders(builder, bearerToken, guestId)
            .build()
        execute(request, responseSerializer)
    }

    /**
     * post, put and patch differ only in the method string they pass to sendBody.
     */
    private suspend fun <Body, Response> post(
        path: String,
        body: Body,
        bodySerializer: KSerializer<Body>,
        responseSerializer: KSerializer<Response>,
        bearerToken: String? = null,
        guestId: String? = null
    ): Response = sendBody("POST", path, body, bodySerializer, responseSerializer, bearerToken, guestId)

    private suspend fun <Body, Response> put(
        path: String,
        body: Body,
        bodySerializer: KSerializer<Body>,
        responseSerializer: KSerializer<Response>,
        bearerToken: String? = null,
        guestId: String? = null
    ): Response = sendBody("PUT", path, body, bodySerializer, responseSerializer, bearerToken, guestId)

    private suspend fun <Body, Response> patch(
        path: String,
        body: Body,
        bodySerializer: KSerializer<Body>,
        responseSerializer: KSerializer<Response>,
        bearerToken: String? = null,
        guestId: String? = null
    ): Response = sendBody("PATCH", path, body, bodySerializer, responseSerializer, bearerToken, guestId)

    /**
     * Builds a bodiless request through OkHttp's delete() and shares the header and execute path
     * with get.
     */
    private suspend fun <Response> delete(
        path: String,
        responseSerializer: KSerializer<Response>,
        bearerToken: String? = null,
        guestId: String? = null
    ): Response = withContext(Dispatchers.IO) {
        val request = applyAuthHeaders(
            Request.Builder()
                .url(url(path))
                .delete(),
            bearerToken,
            guestId
        ).build()
        execute(request, responseSerializer)
    }

    /**
     * Serializes the body with the same Json used for replies, so the explicitNulls and lenient
     * settings apply in both directions.
     */
    private suspend fun <Body, Response> sendBody(
        method: String,
        path: String,
        body: Body,
        bodySerializer: KSerializer<Body>,
        responseSerializer: KSerializer<Response>,
        bearerToken: String?,
        guestId: String?
    ): Response = withContext(Dispatchers.IO) {
        // Encoding runs on the IO dispatcher as well, before the request is built.
        val requestBody = json.encodeToString(bodySerializer, body)
            .toRequestBody(JSON_MEDIA_TYPE)
        // The Content-Type header is set explicitly in addition to the media type on the body.
        val request = applyAuthHeaders(
            Request.Builder()
                .url(url(path))
                .method(method, requestBody)
                .header("Content-Type", "application/json"),
            bearerToken,
            guestId
        ).build()
        execute(request, responseSerializer)
    }

    /**
     * Mutates and returns the same builder so callers can chain build(). A blank value is treated
     * like null; for example, guestId "  " adds no X-Guest-Id.
     */
    private fun applyAuthHeaders(
        builder: Request.Builder,
        bearerToken: String?,
        guestId: String?
    ): Request.Builder {
        bearerToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        guestId?.takeIf { it.isNotBlank() }?.let { builder.header("X-Guest-Id", it) }
        return builder
    }

    /**
     * Blocking. It relies on its callers having moved to Dispatchers.IO, which get, delete and
     * sendBody all do.
     */
    private fun <Response> execute(
        request: Request,
        responseSerializer: KSerializer<Response>
    ): Response {
        // Elapsed time covers both the network call and reading the full body.
        val startedAt = System.currentTimeMillis()
        try {
            // use closes the response on every exit: success, thrown error or decode failure.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                val elapsed = System.currentTimeMillis() - startedAt
                // The size in this log is the decoded string's char count.
                Log.d(TAG, "HTTP ${response.code} ${request.url} ${responseBody.length}b ${elapsed}ms")
                // Checked before decoding, so an error body is never parsed as the success type.
                // For example, a 429 with body {"error":"SMS_COOLDOWN_ACTIVE"} throws the cooldown
                // message.
                if (!response.isSuccessful) {
                    throw IOException(readableServerMessage(response.code, responseBody))
                }
                return try {
                    // Even a 2xx reply must decode as the requested type, otherwise it becomes an
                    // IOException below.
                    json.decodeFromString(responseSerializer, responseBody)
                } catch (serializationException: SerializationException) {
                    // Logs only the first 200 chars of the body, to keep the log line bounded.
                    Log.e(
                        TAG,
                        "Decode failed for ${request.url}: ${serializationException.message}\n" +
                            "body head: ${responseBody.take(200)}"
                    )
                    // Rewraps the error as IOException with the SerializationException as cause,
                    // so callers need to catch only one exception type.
                    throw IOException(
                        "Некорректный ответ сервера: ${serializationException.message}",
                        serializationException
                    )
                }
            }
        } catch (ioException: IOException) {
            // Also catches the IOExceptions thrown inside use above. A non-2xx reply therefore
            // logs both the debug line and this warning before the exception propagates unchanged.
            val elapsed = System.currentTimeMillis() - startedAt
            Log.w(
                TAG,
                "HTTP failed ${request.url} after ${elapsed}ms ${ioException.javaClass.simpleName}: ${ioException.message}"
            )
            throw ioException
        }
    }

    /**
     * Leading slashes are removed from the path; for example, base "host/api" with "/catalog"
     * gives "host/api/catalog".
     */
    private fun url(path: String): String = "$baseUrl/${path.trimStart('/')}"

    /**
     * Turns a failed reply into a user-facing message. It reads "error" first, then "message", and
     * maps known codes to fixed text.
     */
    private fun readableServerMessage(status: Int, body: String): String {
        // A body that is not a JSON object, or whose field is not a primitive, makes runCatching
        // yield null. A JSON null value also yields null, through contentOrNull.
        val serverCode = runCatching {
            // The local json shadows the property, hence the this.json qualifier.
            val json = this.json.parseToJsonElement(body).jsonObject
            json["error"]?.jsonPrimitive?.contentOrNull ?: json["message"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()

        // Only exact code matches get custom text. A free-text "message" matches nothing and falls
        // to the status branch, so the server's text itself is never shown.
        return when (serverCode) {
            "CUSTOMER_ORDER_PROFILE_MISMATCH" -> "Заказ не совпадает с текущим профилем. Войдите заново и повторите оформление."
            "PHONE_INVALID" -> "Введите телефон в формате 79999999999."
            "SMS_AERO_NOT_CONFIGURED" -> "SMS временно недоступна: сервис не настроен."
            "SMS_AERO_PHONE_INVALID" -> "SMS-сервис отклонил номер. Проверьте формат 79999999999."
            "SMS_AERO_VALIDATION_ERROR" -> "SMS-сервис отклонил запрос. Проверьте номер или используйте Telegram."
            "SMS_AERO_INSUFFICIENT_BALANCE" -> "SMS временно недоступна: недостаточно средств на балансе SMS Aero. Используйте Telegram."
            "SMS_AERO_HTTP_402" -> "SMS временно недоступна: недостаточно средств на балансе SMS Aero. Используйте Telegram."
            "SMS_AERO_PHONE_BLACKLISTED" -> "SMS-сервис не принимает этот номер. Используйте Telegram или другой номер."
            "SMS_AERO_SENDER_NOT_CONFIRMED" -> "SMS временно недоступна: отправитель не подтверждён."
            "SMS_COOLDOWN_ACTIVE" -> "SMS уже отправлена. Подождите минуту перед повторной отправкой."
            "SMS_DAILY_LIMIT_REACHED" -> "Лимит SMS на сегодня исчерпан. Попробуйте позже или используйте Telegram."
            "SMS_SEND_FAILED" -> "SMS временно не отправляется. Попробуйте позже или используйте Telegram."
            "ORDER_VALIDATION_FAILED" -> "Проверьте данные заказа: имя, телефон, email и способ получения."
            "SMS_AERO_TIMEOUT" -> "SMS-сервис не ответил вовремя. Попробуйте ещё раз или используйте Telegram."
            else -> when (status) {
                // 429 is the only status with its own text. For example, a 500 with a plain-text
                // body gives the generic text with 500 appended.
                429 -> "Слишком много запросов. Подождите минуту и попробуйте снова."
                else -> "Сервер вернул ошибку $status"
            }
        }
    }

    /**
     * Applies form encoding: a space becomes '+' and '/' becomes %2F, so a value cannot add extra
     * path segments.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
