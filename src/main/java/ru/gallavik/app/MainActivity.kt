package ru.gallavik.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.ui.root.GallaVikApp
import ru.gallavik.app.ui.root.GallaVikAppViewModel
import ru.gallavik.app.ui.root.GallaVikAppViewModelFactory
import ru.gallavik.app.ui.theme.GallaVikTheme

/**
 * Hosts the app. The shop server's address is BuildConfig.RM_API_BASE_URL unless the system
 * property `gallavik.apiBaseUrl` points it elsewhere (the local shop server in runs and tests).
 */
class MainActivity : ComponentActivity() {
    private val viewModel: GallaVikAppViewModel by viewModels {
        val baseUrl = System.getProperty("gallavik.apiBaseUrl") ?: BuildConfig.RM_API_BASE_URL
        GallaVikAppViewModelFactory(GallaVikApiClient(baseUrl), applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by viewModel.uiState.collectAsState()
            GallaVikTheme(state.themeMode) {
                GallaVikApp(viewModel)
            }
        }
    }
}
