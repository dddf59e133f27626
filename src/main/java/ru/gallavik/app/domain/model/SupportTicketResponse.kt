/*
 * Wraps a single SupportTicketDto under a "ticket" key for kotlinx.serialization.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketResponse(
    val ticket: SupportTicketDto,
)
