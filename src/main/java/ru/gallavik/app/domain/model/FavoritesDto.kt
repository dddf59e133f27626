/*
 * Pairs favorite entries with a separate id list; either list decodes empty when absent.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesDto(
    val items: List<FavoriteItemDto> = emptyList(),
    val productIds: List<String> = emptyList(),
)
