/*
 * Declares an empty class with no members, state or behaviour.
 */
package link.roadio.riff.state.fbs

@Suppress("unused")
class PreferenceKt {

}
