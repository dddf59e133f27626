/*
 * Persists the app's per-device state (session id, auth token and user, cart, favorites, recently
 * viewed list, delivery addresses and display settings) in one Preferences DataStore. Each value
 * is a Flow mapped from the store's data, so any write re-emits every flow. Each save is a suspend
 * function that runs one edit transaction. Structured values are stored as JSON strings that fall
 * back to empty or null when decoding fails, and the favorites and recently viewed lists are
 * stored as comma-joined strings.
 */
package ru.gallavik.app.data.store

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.gallavik.app.domain.model.AuthUser
import ru.gallavik.app.domain.model.DeliveryAddress
import java.util.UUID

/**
 * The delegate gives one shared instance per process for this file, so every GallaVikStore reads
 * and writes the same data.
 */
val Context.dataStore by preferencesDataStore(name = "gallavik")

class GallaVikStore(context: Context) {
    // Using applicationContext keeps the store from holding on to a shorter-lived Context.
    private val store = context.applicationContext.dataStore
    // ignoreUnknownKeys lets stored JSON with extra fields still decode; explicitNulls = false
    // leaves null properties out when encoding.
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val sessionId: Flow<String> = store.data.map { it[KEY_SESSION_ID].orEmpty() }
    val customerToken: Flow<String?> = store.data.map { it[KEY_TOKEN] }
    // Corrupt or incompatible JSON yields null instead of throwing, so a bad record reads the same
    // as no signed-in user.
    val user: Flow<AuthUser?> = store.data.map { preferences ->
        preferences[KEY_USER]?.let { value ->
            runCatching { json.decodeFromString<AuthUser>(value) }.getOrNull()
        }
    }
    // A missing key and undecodable JSON both give an empty map.
    val cart: Flow<Map<String, Int>> = store.data.map { preferences ->
        preferences[KEY_CART]?.let { value ->
            runCatching { json.decodeFromString(MAP_STRING_INT, value) }.getOrDefault(emptyMap())
        }.orEmpty()
    }
    // Blank pieces are dropped, so "a,,b" and "" read back as {a, b} and an empty set; a value
    // containing a comma would come back as two entries.
    val favorites: Flow<Set<String>> = store.data.map { preferences ->
        preferences[KEY_FAVORITES].orEmpty().split(',').filter(String::isNotBlank).toSet()
    }
    // Unlike favorites, order and duplicates are kept as stored.
    val recentlyViewed: Flow<List<String>> = store.data.map { preferences ->
        preferences[KEY_RECENTLY_VIEWED].orEmpty().split(',').filter(String::isNotBlank)
    }
    val deliveryAddresses: Flow<List<DeliveryAddress>> = store.data.map { preferences ->
        preferences[KEY_ADDRESSES]?.let { value ->
            runCatching { json.decodeFromString(ADDRESS_LIST, value) }.getOrDefault(emptyList())
        }.orEmpty()
    }
    val selectedPhoneModel: Flow<String> = store.data.map { it[KEY_PHONE_MODEL].orEmpty() }
    // When nothing has been saved yet, the theme defaults to THEME_DARK and video defaults to
    // muted.
    val themeMode: Flow<String> = store.data.map { preferences -> preferences[KEY_THEME_MODE] ?: THEME_DARK }
    val videoMuted: Flow<Boolean> = store.data.map { preferences -> preferences[KEY_VIDEO_MUTED] ?: true }
    val acceptedLegalConsentVersion: Flow<String> = store.data.map { preferences ->
        preferences[KEY_LEGAL_CONSENT_VERSION].orEmpty()
    }

    // Returns the stored id if it is non-blank; otherwise it stores a new random UUID, so later
    // calls get the same id.
    suspend fun ensureSessionId(): String {
        val existing = store.data.first()[KEY_SESSION_ID]
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString()
        store.edit { it[KEY_SESSION_ID] = generated }
        return generated
    }

    suspend fun saveSession(token: String, user: AuthUser) {
        // The token and user are written in one transaction, so observers never see one without
        // the other.
        store.edit { preferences ->
            preferences[KEY_TOKEN] = token
            preferences[KEY_USER] = json.encodeToString(user)
        }
    }

    suspend fun clearSession() {
        // Only the auth keys are removed; the session id, cart and other preferences stay.
        store.edit { preferences ->
            preferences.remove(KEY_TOKEN)
            preferences.remove(KEY_USER)
        }
    }

    suspend fun saveCart(cart: Map<String, Int>) {
        store.edit { it[KEY_CART] = json.encodeToString(MAP_STRING_INT, cart) }
    }

    suspend fun saveFavorites(favorites: Set<String>) {
        // An empty set is saved as "", which reads back as an empty set.
        store.edit { it[KEY_FAVORITES] = favorites.joinToString(",") }
    }

    suspend fun saveRecentlyViewed(viewed: List<String>) {
        store.edit { it[KEY_RECENTLY_VIEWED] = viewed.joinToString(",") }
    }

    suspend fun saveDeliveryAddresses(addresses: List<DeliveryAddress>) {
        store.edit { it[KEY_ADDRESSES] = json.encodeToString(ADDRESS_LIST, addresses) }
    }

    suspend fun saveSelectedPhoneModel(model: String) {
        store.edit { it[KEY_PHONE_MODEL] = model }
    }

    suspend fun saveThemeMode(mode: String) {
        store.edit { it[KEY_THEME_MODE] = mode }
    }

    suspend fun saveVideoMuted(isMuted: Boolean) {
        store.edit { it[KEY_VIDEO_MUTED] = isMuted }
    }

    suspend fun saveAcceptedLegalConsentVersion(version: String) {
        store.edit { it[KEY_LEGAL_CONSENT_VERSION] = version }
    }

    // Counts launches until the teaser has been shown once. On the first call the count goes to 1
    // and it returns false. On the second call the count goes to 2, teaser_shown is set, and it
    // returns true. After that the early check returns false without writing.
    suspend fun registerLaunchForTeaser(): Boolean {
        val preferences = store.data.first()
        if (preferences[KEY_TEASER_SHOWN] == true) return false
        var shouldShow = false
        store.edit { current ->
            val count = (current[KEY_TEASER_LAUNCH_COUNT] ?: 0) + 1
            current[KEY_TEASER_LAUNCH_COUNT] = count
            shouldShow = count >= 2
            if (shouldShow) current[KEY_TEASER_SHOWN] = true
        }
        return shouldShow
    }

    // These strings are the values themeMode emits; saveThemeMode stores whatever string it gets
    // without checking it against them.
    companion object {
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"
        const val THEME_SYSTEM = "system"
        const val THEME_CLEAN_WHITE_BLUE = "cleanWhiteBlue"
        const val THEME_BETA_CINEMA_SUNSET = "betaCinemaSunset"
        const val THEME_BETA_CINEMA_AURORA = "betaCinemaAurora"
        const val THEME_BETA_CINEMA_NOIR = "betaCinemaNoir"

        internal val KEY_SESSION_ID = stringPreferencesKey("session_id")
        internal val KEY_TOKEN = stringPreferencesKey("customer_token")
        internal val KEY_USER = stringPreferencesKey("user_json")
        internal val KEY_CART = stringPreferencesKey("cart_json")
        internal val KEY_FAVORITES = stringPreferencesKey("favorites_csv")
        internal val KEY_RECENTLY_VIEWED = stringPreferencesKey("recently_viewed_csv")
        internal val KEY_ADDRESSES = stringPreferencesKey("delivery_addresses_json")
        internal val KEY_PHONE_MODEL = stringPreferencesKey("selected_phone_model")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        internal val KEY_VIDEO_MUTED = booleanPreferencesKey("video_muted")
        internal val KEY_LEGAL_CONSENT_VERSION = stringPreferencesKey("legal_consent_version")
        internal val KEY_TEASER_LAUNCH_COUNT = intPreferencesKey("teaser_launch_count")
        internal val KEY_TEASER_SHOWN = booleanPreferencesKey("teaser_shown")
        /**
         * These serializers are shared by the flows and the saves, so the read and write formats
         * match.
         */
        internal val MAP_STRING_INT = MapSerializer(String.serializer(), Int.serializer())
        internal val ADDRESS_LIST = ListSerializer(DeliveryAddress.serializer())
    }
}
