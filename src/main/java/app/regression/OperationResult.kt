/*
 * Either a destination file on success or a message on failure.
 */
package app.regression

import java.io.File

/** Outcome of an operation. */
internal sealed interface OperationResult {
    data class Success(val destination: File) : OperationResult

    data class Failure(val message: String) : OperationResult
}
