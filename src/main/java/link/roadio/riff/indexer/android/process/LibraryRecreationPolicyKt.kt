/*
 * Reports whether an error is one of the two types that call for recreating the library.
 */
@file:JvmName("LibraryRecreationPolicyKt")

package link.roadio.riff.indexer.android.process

import link.roadio.cuetree.InvalidPublicationException

internal fun libraryRequiresRecreation(error: Throwable): Boolean =
    error is InvalidPublicationException || error is IncompatibleLibraryException
