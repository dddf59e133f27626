package ru.gallavik.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URL
import android.os.Looper
import okhttp3.OkHttpClient
import org.junit.After
import org.robolectric.Shadows.shadowOf
import ru.gallavik.app.core.network.GallaVikApiClient
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.ui.root.GallaVikAppViewModel
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.stub.ShopServer

/** Runs MainActivity as a user starts it, against a fresh local shop server (stubs/) and a fresh store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val server = ShopServer().start().also { System.setProperty("gallavik.apiBaseUrl", it.baseUrl) }
    protected lateinit var scenario: ActivityScenario<MainActivity>

    protected fun launch(waitFor: String = "Главная") {
        val seen = server.requests().size
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText(waitFor)
        // The view model's init restores the store into the state with one copy; a change made before it
        // lands (e.g. a test's direct view model call) would be overwritten. sessionId is set by that copy.
        waitUntil { state.sessionId.isNotEmpty() }
        // The start-up refresh of the server's cart and favourites ends with the favourites; its answer
        // must be applied before a test acts, or it would overwrite the test's first change.
        if (!server.failing) waitUntil { "GET me/favorites" in server.requests().drop(seen) }
        settle()
    }

    /**
     * Waits until no call to the server has run for 300 ms, so the answers have been read and applied
     * (OkHttp counts a call as finished once its headers are in, before the body is read).
     */
    protected fun settle() {
        var quietSince = 0L
        waitUntil {
            val now = System.nanoTime()
            if (httpClient.dispatcher.runningCallsCount() != 0) quietSince = 0L else if (quietSince == 0L) quietSince = now
            quietSince != 0L && now - quietSince >= 300_000_000L
        }
    }

    private val httpClient: OkHttpClient
        get() = GallaVikApiClient::class.java.getDeclaredField("defaultClient").apply { isAccessible = true }.get(null) as OkHttpClient

    /** Closes the activity (its view model goes with it) and starts it again, as after a restart. */
    protected fun restart(waitFor: String = "Главная") {
        scenario.close()
        launch(waitFor)
    }

    protected val viewModel: GallaVikAppViewModel
        get() {
            var found: GallaVikAppViewModel? = null
            scenario.onActivity { activity ->
                found = androidx.lifecycle.ViewModelProvider(activity)[GallaVikAppViewModel::class.java]
            }
            return found!!
        }

    protected val state: GallaVikUiState get() = viewModel.uiState.value

    /** Runs the main looper before each check, so work the app posts to it (store writes, answers) goes on. */
    protected fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    protected fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        return compose.onAllNodesWithText(text, substring).let { nodes ->
            compose.onNodeWithText(text, substring, useUnmergedTree = false).takeIf {
                nodes.fetchSemanticsNodes().size == 1
            } ?: nodes[0]
        }
    }

    protected fun click(text: String, substring: Boolean = false) {
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    protected fun type(label: String, value: String) {
        node(label).apply { runCatching { performScrollTo() } }.performTextInput(value)
    }

    /** Waits for the teaser overlay of the 2nd launch and closes it with "Понял". */
    protected fun dismissTeaser() {
        click("Понял")
        waitUntil { absent("Понял") }
    }

    protected fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** One value as the app's DataStore holds it once pending main-thread work has run, e.g. `stored { customerToken }`. */
    protected fun <T> stored(read: GallaVikStore.() -> Flow<T>): T {
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { GallaVikStore(ApplicationProvider.getApplicationContext()).read().first() }
    }

    /** A call on the shop server as another client would make it; returns the answer's body (any status). */
    protected fun api(method: String, path: String, body: String? = null, token: String? = null, guestId: String? = null): String {
        val connection = URL("${server.baseUrl}/${path.trimStart('/')}").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        guestId?.let { connection.setRequestProperty("X-Guest-Id", it) }
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.use { it.readBytes().decodeToString() }.also { connection.disconnect() }
    }

    @After
    fun closeAll() {
        if (::scenario.isInitialized) scenario.close()
        server.stop()
        System.clearProperty("gallavik.apiBaseUrl")
        // The preferences DataStore is a process-wide singleton; give the next test a fresh one.
        val holder = Class.forName("ru.gallavik.app.data.store.GallaVikStoreKt")
        val delegate = holder.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
