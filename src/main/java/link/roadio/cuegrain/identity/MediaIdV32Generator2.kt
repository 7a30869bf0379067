/*
 * Private function object that returns System.nanoTime, a monotonic clock for measuring elapsed
 * time.
 */
package link.roadio.cuegrain.identity

private object MediaIdV32Generator2 : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
