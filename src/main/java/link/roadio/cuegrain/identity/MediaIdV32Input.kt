/*
 * Common closeable base type for the access-unit and random-access media identity inputs.
 */
package link.roadio.cuegrain.identity

interface MediaIdV32Input : AutoCloseable
