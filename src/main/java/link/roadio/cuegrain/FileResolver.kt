/*
 * Single-method hook that maps a cue source's file reference to a MediaInput, or null.
 */
package link.roadio.cuegrain

fun interface FileResolver { fun resolve(cueSource:String,reference:FileReference):MediaInput? }
