package link.roadio.cuetree

/**
 * Guard that adds no bounding of its own; every hook keeps the [AcquisitionGuard] default.
 */
object UnguardedAcquisition : AcquisitionGuard
