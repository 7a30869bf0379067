/*
 * Shared helpers for comparing attribute text and reading multi-valued attribute maps.
 */
package link.roadio.cuetree

import java.text.Normalizer
import java.util.Locale

public const val ROOT_IDENTITY_ATTRIBUTE: String = "sourceRootIdentity"

/**
 * NFKC-folds, trims, collapses each whitespace run to one space and lowercases, so "  The\tEnd "
 * becomes "the end".
 */
public fun canonical(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .trim()
        .replace(Regex("\\s+"), " ")
        .lowercase(Locale.ROOT)

@JvmName("canonicalOf") internal fun String.canonical(): String = canonical(this)

/** Whether this is a usable single path component: not empty, "." or "..", and without '/' or NUL. */
internal fun String.component(): Boolean = isNotEmpty() && this != "." && this != ".." && '/' !in this && '\u0000' !in this

public fun Map<String, List<String>>.first(key: String): String? =
    this[key]?.firstOrNull(String::isNotBlank)

@JvmName("firstOf") internal fun first(attributes: Map<String, List<String>>, key: String): String? = attributes.first(key)

public fun Map<String, List<String>>.components(key: String): Set<String> =
    (this[key] ?: emptyList()).map(::canonical).filterTo(LinkedHashSet(), String::isNotEmpty)
