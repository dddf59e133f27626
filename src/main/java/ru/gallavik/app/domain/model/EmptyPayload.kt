/*
 * A serializable type with no properties, for payloads that carry no data.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
class EmptyPayload
