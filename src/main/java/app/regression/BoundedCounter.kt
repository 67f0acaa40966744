package app.regression

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

/**
 * A count kept within 0..5 plus a selected flag, both held in Compose state so that
 * readers recompose when either changes.
 */
@Stable
class BoundedCounter(initialCount: Int = 0, initialSelected: Boolean = false) {
  /**
   * Out-of-range starts are clamped, so 9 becomes 5 and -1 becomes 0.
   */
  private val countState = mutableStateOf(initialCount.coerceIn(0, 5))
  private val selectedState = mutableStateOf(initialSelected)
  var count: Int
    get() = countState.value
    private set(value) { countState.value = value }
  var selected: Boolean
    get() = selectedState.value
    private set(value) { selectedState.value = value }

  val canDecrement: Boolean get() = count > 0
  val canIncrement: Boolean get() = count < 5

  /**
   * At a bound this does nothing and raises no error.
   */
  fun decrement() {
    if (canDecrement) count -= 1
  }

  fun increment() {
    if (canIncrement) count += 1
  }

  fun setSelectedState(value: Boolean) {
    selected = value
  }

  /**
   * Clamps like the constructor, so a 7 is stored as 5.
   */
  fun setCountAndSelected(value: Int, selectedValue: Boolean) {
    count = value.coerceIn(0, 5)
    selected = selectedValue
  }
}
