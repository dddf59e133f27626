/*
 * Serializable holder for a single profile name string, usable with kotlinx serialization.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileNamePayload(val name: String)
