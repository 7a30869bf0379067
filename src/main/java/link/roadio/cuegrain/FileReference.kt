/*
 * Immutable reference from a cue source to a media file, by id and path.
 */
package link.roadio.cuegrain

data class FileReference(val id:String, val path:String, val declaredType:String?=null, val resolvedInput:String?=null)
