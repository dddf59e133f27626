/*
 * Holds a single compile-time string constant naming the consent version the code requires.
 */
package ru.gallavik.app.domain.model

object LegalConsent {
    const val REQUIRED_VERSION = "2026-06-11"
}
