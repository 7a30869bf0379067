/*
 * Creates XXH3 hashing sessions through open.
 */
package link.roadio.cuegrain.identity

fun interface MediaIdXxh3Factory { fun open(): MediaIdXxh3Session }
