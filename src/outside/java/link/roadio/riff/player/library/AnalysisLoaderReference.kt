/*
 * A one-argument callable bound to a repository that passes each prepared cohort to its
 * loadAnalysis and returns the result, which may be null.
 */
package link.roadio.riff.player.library

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AnalysisLoaderReference(repository: PlayerLibraryRepository) :
    FunctionReferenceImpl(
        1,
        repository,
        PlayerLibraryRepository::class.java,
        "loadAnalysis",
        "loadAnalysis(Llink/roadio/riff/player/library/PlayerLibraryRepository\$PreparedCohort;)Llink/roadio/riff/player/library/PlayerAnalysisFeatures;",
        0,
    ), (PlayerLibraryRepository.PreparedCohort) -> PlayerAnalysisFeatures? {
    /**
     * The superclass keeps the receiver untyped, so it is cast back to the repository on every
     * call.
     */
    override fun invoke(cohort: PlayerLibraryRepository.PreparedCohort): PlayerAnalysisFeatures? =
        (receiver as PlayerLibraryRepository).loadAnalysis(cohort)
}
