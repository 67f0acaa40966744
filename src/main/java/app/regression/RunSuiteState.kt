package app.regression

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException

/**
 * What the run-suite dialog shows: the suite still loading, the suite read into an editable
 * state, or the reason it couldn't be read.
 */
sealed interface RunSuiteState {
    /** Still reading the suite. */
    data object Loading : RunSuiteState

    /** The suite came back: the editable state the dialog configures. */
    data class Ready(val state: DeviceSelectionStore) : RunSuiteState

    /** Reading the suite threw; [message] is shown to the tester. */
    data class Failed(val message: String) : RunSuiteState

    companion object {
        /**
         * Reads the suite with [readSuite] and wraps it in [Ready]. Any failure other than
         * cancellation is logged and turned into [Failed]; cancellation is rethrown.
         */
        fun create(
            serials: Collection<String>,
            counter: BoundedCounter,
            readSuite: () -> PresetSnapshot,
        ): RunSuiteState {
            return try {
                // Building the store sits inside the try, so its failures also become Failed.
                Ready(DeviceSelectionStore(readSuite(), serials, counter))
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so this catch must stay above the general
                // one, or a cancelled load would show as Failed.
                throw e
            } catch (e: Exception) {
                AppLogger.e("RegressionRunDialog", "Run suite dialog couldn't read the suite", e)
                // Falls back to the class name when the exception has no message, so the text
                // never reads "null".
                Failed("Couldn't read the regression suite: ${e.message ?: e::class.simpleName}")
            }
        }
    }
}
