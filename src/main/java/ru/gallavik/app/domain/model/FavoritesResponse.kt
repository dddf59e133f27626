/*
 * Wraps favorites under one required key, so decoding fails if it is missing.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val favorites: FavoritesDto,
)
