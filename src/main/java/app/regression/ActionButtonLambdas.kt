package app.regression

import androidx.compose.runtime.Composable

/** Holds the composable slot lambda that renders the run button for a click handler. */
internal object ActionButtonLambdas {

  /**
   * Created once with the object, so callers share one lambda instance.
   */
  val buttonLambda: @Composable (() -> Unit) -> Unit = { onClick ->
    RunButton(onClick)
  }
}
