/*
 * Keeps one screen state in a StateFlow and changes it from coroutines that call the API client:
 * loadVideos replaces the feed list, while view and reaction calls patch only the item whose id
 * matches. Every change goes through update with copy, so each coroutine applies its change to the
 * latest state.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.domain.model.VideoFeedItem

class GallaVikAppViewModel : ViewModel() {
    /**
     * The client reads the token store from the app instance when the view model is constructed,
     * so that instance must already exist.
     */
    private val apiClient = GallaVikApiClient(
        tokenStore = GallaVikApp.instance.authTokenStore
    )
    private val _uiState = MutableStateFlow(GallaVikUiState())
    fun loadVideos() {
        viewModelScope.launch {
            // The loading flag is set before the request, and both outcomes clear it.
            _uiState.update { it.copy(isLoadingVideos = true) }
            runCatching { apiClient.fetchVideos().items }
                .onSuccess { videos ->
                    _uiState.update {
                        it.copy(
                            videos = videos,
                            isLoadingVideos = false,
                            statusMessage = if (videos.isEmpty()) "Видео пока не добавлены" else "Видео загружены"
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingVideos = false,
                            statusMessage = error.localizedMessage ?: "Не удалось загрузить видео"
                        )
                    }
                }
        }
    }

    fun markVideoViewed(video: VideoFeedItem) {
        // An id already recorded returns early, so the tracking and the request for a video run
        // once per view model.
        if (_uiState.value.viewedVideoIds.contains(video.id)) return
        _uiState.update { state -> state.copy(viewedVideoIds = state.viewedVideoIds + video.id) }
        track(eventName = "video_view", label = video.id)
        viewModelScope.launch {
            // With no failure branch, an error leaves the count unchanged, and because the id is
            // already marked, the view is not sent again.
            runCatching { apiClient.sendVideoView(video.id) }
                .onSuccess { response ->
                    _uiState.update { state ->
                        state.copy(
                            videos = state.videos.map { item ->
                                if (item.id == video.id) item.copy(viewCount = response.viewCount) else item
                            }
                        )
                    }
                }
        }
    }

    fun sendVideoReaction(video: VideoFeedItem, reaction: String = "like") {
        // Reactions are not deduplicated: every call tracks and sends.
        track(eventName = "video_reaction", label = reaction, params = mapOf("videoId" to video.id))
        viewModelScope.launch {
            runCatching { apiClient.sendVideoReaction(video.id, reaction) }
                .onSuccess { response ->
                    _uiState.update { state ->
                        state.copy(
                            videos = state.videos.map { item ->
                                if (item.id == video.id) item.copy(reactionCounts = response.reactionCounts) else item
                            }
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(statusMessage = error.localizedMessage ?: "Не удалось отправить реакцию") }
                }
        }
    }

    companion object

}
