/*
 * Builds one shared CatalogVocabulary from the project-wide word lists and genre id lists, so
 * every caller passes the same placeholder, generic, version, disc and genre sets to the cuetree
 * library. The object initializes value once, on first access, and the three genre fields are
 * filled from id lists.
 */
package link.roadio.riff.indexer.android.cuetree

import link.roadio.cuetree.CatalogVocabulary
import link.roadio.riff.config.ProjectCatalogVocabulary

internal object AndroidCatalogVocabulary {
    val value = CatalogVocabulary(
        genericArtists = ProjectCatalogVocabulary.genericArtists,
        placeholderArtists = ProjectCatalogVocabulary.placeholderArtists,
        placeholderAlbumArtists = ProjectCatalogVocabulary.placeholderAlbumArtists,
        placeholderAlbums = ProjectCatalogVocabulary.placeholderAlbums,
        genericTitles = ProjectCatalogVocabulary.genericTitles,
        versionWords = ProjectCatalogVocabulary.versionWords,
        protectedWords = ProjectCatalogVocabulary.protectedWords,
        setMarkers = ProjectCatalogVocabulary.setMarkers,
        discWords = ProjectCatalogVocabulary.discWords,
        spokenGenreIds = ProjectCatalogVocabulary.spokenGenreIds,
        liveGenreIds = ProjectCatalogVocabulary.liveGenreIds,
        electronicGenreIds = ProjectCatalogVocabulary.electronicGenreIds,
    )
}
