/*
 * Prints errors and optional stack traces to standard error.
 */
package ge.devtool.app.storage

/** Minimal error logger writing to System.err. */
object AppLogger {
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        throwable?.printStackTrace(System.err)
    }
}
