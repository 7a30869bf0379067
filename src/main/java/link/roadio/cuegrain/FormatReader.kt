/*
 * Contract for a format parser: header sniffing, then Source extraction from a ParseContext.
 */
package link.roadio.cuegrain

interface FormatReader { val name:String; fun matches(header:ByteArray,hint:String?):Boolean; fun read(context:ParseContext):List<Source> }
