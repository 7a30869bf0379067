/*
 * CREATE refuses existing targets, while REPLACE overwrites them through atomic rename.
 */
package link.roadio.riff.storage.publish

enum class PublicationMode { CREATE, REPLACE }
