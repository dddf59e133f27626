package ru.gallavik.app.ui.root

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore

class GallaVikAppViewModelFactory(
    private val apiClient: GallaVikApiClient,
    private val context: Context,
) : ViewModelProvider.Factory {
    /**
     * Every request yields a GallaVikAppViewModel, with a new GallaVikStore built from the
     * context given to the factory.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return GallaVikAppViewModel(apiClient, GallaVikStore(context)) as T
    }
}
