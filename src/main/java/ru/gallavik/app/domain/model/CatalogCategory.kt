/*
 * A serializable category record holding an id, a title and an integer count.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogCategory(val id: String, val title: String, val count: Int)
