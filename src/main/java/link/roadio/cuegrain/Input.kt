/*
 * Byte-range bounds checking and byte search helpers.
 */
package link.roadio.cuegrain

import java.io.EOFException

/**
 * Compares count to length-offset so offset+count cannot overflow.
 */
internal fun checkRange(offset:Long,count:Int,length:Long){if(offset<0||count<0||offset>length||count>length-offset)throw EOFException("Requested byte range is outside source")}
/**
 * Returns -1 when not found or when start is at or past the end.
 */
internal fun ByteArray.indexOfFrom(value:Byte,start:Int):Int{for(i in start until size)if(this[i]==value)return i;return -1}
