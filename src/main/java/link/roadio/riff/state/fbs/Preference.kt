/*
 * Wraps a UByte rating where 0 is neutral, 1 liked and 2 disliked, and name indexes names by
 * value, so any other value throws.
 */
package link.roadio.riff.state.fbs

/**
 * User rating of an object: neutral, liked or disliked.
 */
@JvmInline
value class Preference(val value: UByte) {
    companion object {
        val Neutral = Preference(0u)


        val Liked = Preference(1u)


        val Disliked = Preference(2u)


        val names : Array<String> = arrayOf("NEUTRAL","LIKED","DISLIKED", )

        fun name(e: Preference) = names[e.value.toInt()]
    }
}
