package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/**
 * Moshi maps the JSON key is_local to isLocal; other keys match property names.
 */
data class Track(
    val id: String? = null,
    val uri: String? = null,
    val name: String = "",
    val type: String? = null,
    val artists: List<Artist> = emptyList(),
    val album: Album? = null,
    @Json(name = "is_local") val isLocal: Boolean = false,
)

/** Version markers such as " - Remastered 2011" or " (Radio Edit)" that a re-release adds to a title. */
private val VERSION_SUFFIX = Regex(
    """(?:\s*(?:-\s.*|[(\[][^)\]]*(?:remaster|version|edit|mix|mono|stereo|deluxe|single)[^)\]]*[)\]]))+$""",
    RegexOption.IGNORE_CASE,
)

/** A card for a playable track; null for local files and items without an id. */
fun Track.toCardOrNull(year: String?): Card? {
    val trackId = id?.takeIf { it.isNotBlank() && !isLocal } ?: return null
    return Card(trackId, artists.joinToString(", ") { it.name }, baseTitle(), year ?: "?")
}

/** The title without the version markers of a re-release. */
fun Track.baseTitle(): String = name.replace(VERSION_SUFFIX, "").trim().ifBlank { name.trim() }

/** The year of the album's release date, or null when it has none. */
fun Track.releaseYear(): String? = album?.releaseDate?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }

/** True when [other] is the same recording, e.g. the original of a re-release: same first artist, same base title. */
fun Track.matchesSameRecording(other: Track): Boolean =
    baseTitle().searchKey() == other.baseTitle().searchKey() &&
        artists.firstOrNull()?.name?.searchKey() == other.artists.firstOrNull()?.name?.searchKey()

/** Lower case letters and digits only, so spelling variants compare equal. */
fun String.searchKey(): String = lowercase().filter(Char::isLetterOrDigit)

/** A value for a `track:` or `artist:` search filter: quoted, without quotes of its own. */
fun String.asSpotifySearchTerm(): String = "\"${replace("\"", "")}\""
