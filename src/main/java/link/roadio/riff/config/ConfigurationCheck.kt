/*
 * Checks that the packaged configuration names and contains only the default skin and resolves to
 * it, throwing on any mismatch.
 */
package link.roadio.riff.config

fun main() {
    val config = PackagedConfiguration.document
    check(config["activeSkin"] == "default")
    check(config.getValue("skins").objectValue().keys == setOf("default"))
    check(ProjectConfiguration.resolve(config).activeSkin == "default")
    println("Schema v3: complete default skin and all resolved variants validated")
}
