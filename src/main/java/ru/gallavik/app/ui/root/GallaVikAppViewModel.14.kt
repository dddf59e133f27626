/*
 * Holds the screen state in one state flow and changes it only through atomic `update` calls, so
 * each coroutine builds its new state from the latest value. Video comments are fetched, cached
 * per video id and prepended on send, with `commentsError` carrying both progress and error text.
 * Related products are ranked by shared tokens from the current product list. Analytics events are
 * sent without waiting, and only while `sessionId` is non-blank. `prepareCatalog` builds search
 * names, facet counts and option lists off the main thread.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.domain.model.AnalyticsEventPayload
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.VideoCommentPayload
import ru.gallavik.app.domain.model.VideoFeedItem

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
) : ViewModel() {
    companion object

    /**
     * Every change goes through `update`, which retries its lambda against the newest value, so
     * concurrent launches don't overwrite each other's fields.
     */
    internal val _uiState = MutableStateFlow(GallaVikUiState())
    /**
     * While this stays blank, `track` returns at once and no analytics event is sent.
     */
    private var sessionId: String = ""

    fun loadVideoComments(video: VideoFeedItem) {
        viewModelScope.launch {
            // The status text is set before the request starts, so the UI shows progress while the
            // call is running.
            _uiState.update {
                it.copy(
                    commentsError = "Загружаем комментарии",
                )
            }
            runCatching { apiClient.fetchVideoComments(video.id).items }
                .onSuccess { comments ->
                    _uiState.update {
                        // The fetched list replaces any cached list for this video, and this video
                        // becomes the open one. On failure, the cache and the open id stay as they
                        // were.
                        it.copy(
                            videoCommentsId = video.id,
                            commentsByVideoId = it.commentsByVideoId + (video.id to comments),
                            commentsError = "Комментарии загружены",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            commentsError = error.localizedMessage ?: "Не удалось загрузить комментарии",
                        )
                    }
                }
        }
    }

    fun closeVideoComments() {
        _uiState.update {
            // Only the open id is cleared; cached comments stay in `commentsByVideoId`.
            it.copy(
                videoCommentsId = null,
            )
        }
    }

    fun sendVideoComment(video: VideoFeedItem, text: String) {
        val cleanText = text.trim()
        // Whitespace-only input is rejected here, with no network call.
        if (cleanText.isBlank()) {
            _uiState.update { it.copy(commentsError = "Введите комментарий") }
            return
        }
        // The author is read once, before the coroutine starts; with no user, the guest label is
        // used.
        val author = _uiState.value.user?.login ?: "Гость"
        viewModelScope.launch {
            runCatching {
                apiClient.sendVideoComment(
                    videoId = video.id,
                    payload = VideoCommentPayload(author, null, cleanText),
                ).comment
            }.onSuccess { comment ->
                _uiState.update { state ->
                    val current = state.commentsByVideoId[video.id].orEmpty()
                    // The server's comment is put first and the video's `commentCount` is raised
                    // by one locally, both computed from `state` inside `update`. For example, a
                    // count of 4 becomes 5.
                    state.copy(
                        commentsByVideoId = state.commentsByVideoId + (video.id to listOf(comment) + current),
                        videos = state.videos.map { item ->
                            if (item.id == video.id) item.copy(commentCount = item.commentCount + 1) else item
                        },
                        commentsError = "Комментарий отправлен",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(commentsError = error.localizedMessage ?: "Не удалось отправить комментарий")
                }
            }
        }
    }

    // Ranks the other products by how many lowercased tags, compatibility entries and categories they share.
    fun relatedProducts(product: Product, limit: Int = 8): List<Product> {
        // Example: tags [Cable], compatibility [USB-C] and category Power give tokens {cable,
        // usb-c, power}. A candidate with tag usb-c and category power scores 2, and one with no
        // overlap is dropped. Ties go to the higher rating, and `take` needs a non-negative
        // `limit`.
        val state = _uiState.value
        val tokens = (product.tags + product.compatibility + listOf(product.category))
            .map { it.lowercase() }
            .toSet()
        return state.products
            .asSequence()
            .filter { it.id != product.id }
            .map { candidate ->
                val candidateTokens = (candidate.tags + candidate.compatibility + listOf(candidate.category))
                    .map { it.lowercase() }
                    .toSet()
                candidate to candidateTokens.intersect(tokens).size
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.thenByDescending { it.first.rating })
            .map { it.first }
            .toList()
            .take(limit)
    }

    /**
     * Public entry point that forwards only `event`, `source` and `productId` to `track`.
     */
    fun trackEvent(event: String, source: String? = null, productId: String? = null) {
        track(
            event = event,
            source = source,
            productId = productId,
        )
    }

    private fun track(
        event: String,
        product: Product? = null,
        source: String? = null,
        path: String? = null,
        value: Int? = null,
        productId: String? = null,
        metadata: Map<String, String>? = null,
    ) {
        val id = sessionId.takeIf { it.isNotBlank() } ?: return
        val payload = AnalyticsEventPayload(
            event = event,
            sessionId = id,
            productId = product?.id ?: productId,
            category = product?.category,
            source = source,
            screen = path,
            value = value,
            metadata = metadata,
        )
        // Fire-and-forget: the caller doesn't wait for the send.
        viewModelScope.launch { apiClient.trackEvent(payload) }
    }

    /**
     * Runs on the Default dispatcher and starts one `async` per product; `awaitAll` waits for
     * every name. With duplicate product ids, the last entry wins in `toMap`.
     */
    private suspend fun prepareCatalog(products: List<Product>): PreparedCatalog = withContext(Dispatchers.Default) {
        val nameJobs = products.map { product ->
            async { product.id to buildProductSearchName(product.name) }
        }
        val nameByProductId = nameJobs.awaitAll().toMap()
        val facetCounts = products.asSequence()
            .flatMap { product ->
                val source = nameByProductId[product.id] ?: product.name.lowercase()
                // Each facet value maps to its trimmed text. If that is blank, it falls back to
                // the brand, then to the first non-blank compatibility entry, then to the raw
                // value if one of its normalized words appears in the search name. Otherwise it is
                // dropped, and the rest are counted. Example: two products with "usb-c" give
                // {usb-c=2}.
                product.facetValues()
                    .mapNotNull { value ->
                        value.trim().takeIf { it.isNotBlank() }
                            ?: product.brand.takeIf { it.isNotBlank() }
                            ?: product.compatibility.firstOrNull { it.isNotBlank() }
                            ?: if (source.isNotBlank() && normalizedWords(value, 2).any { it in source }) value else null
                    }
            }
            .groupBy({ it }, { 1 })
            .mapValues { (_, values) -> values.sum() }
        val brandOptions = productBrandOptions(products, searchNameByProductId = nameByProductId)
        // A facet key found in `SearchFacetOptions` adds 1, and each non-blank compatibility entry
        // of each product adds 1. For example, "usb-c" as such a key plus two products listing it
        // counts 3. The list is sorted by count, highest first, then by name.
        val compatibilityOptions = (
            facetCounts.filterKeys { it in SearchFacetOptions }.keys.toList() +
                products.flatMap { it.compatibility }.filter { it.isNotBlank() }
            )
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        PreparedCatalog(
            productSearchNameByProductId = nameByProductId,
            productFacetCounts = facetCounts,
            productBrandOptions = brandOptions,
            compatibilityOptions = compatibilityOptions,
        )
    }
}
