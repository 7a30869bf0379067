/*
 * Immutable gain value with its kind, scope, unit, source key and raw text.
 */
package link.roadio.cuegrain

data class Gain(val kind:String,val scope:String,val value:Double,val unit:String,val key:String,val raw:String,val reference:Double?=null,val referenceUnit:String?=null)
