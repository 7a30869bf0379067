package link.roadio.riff.ui

class RiffPlayerUiController(
    private val context: Context,
) : PlayerUiController, AutoCloseable {
    /**
     * Posted callbacks run on the main looper, so token comparisons and `state` writes inside them
     * happen in one thread's order.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The pool is sized by `mediaActionWorkers` from the CPU count. Several builds can finish in
     * any order, which is why results carry request tokens.
     */
    private val workers: ExecutorService =
        Executors.newFixedThreadPool(mediaActionWorkers(Runtime.getRuntime().availableProcessors()))
    /**
     * A single thread runs queue materializations one at a time, in submission order, so two quick
     * play requests never write the store concurrently.
     */
    private val profileWorkers: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * While this is null, the persist methods either record an `operationFailure` or return
     * without doing anything.
     */
    private var playerStateStore: PlayerStateStore? = null
    /**
     * Each heatmap request takes the next value. A result installs only if its token is still the
     * latest. The field is volatile because it is also read and written on worker threads.
     */
    @Volatile
    private var aiHeatmapRequestToken: Long = 0L
}
