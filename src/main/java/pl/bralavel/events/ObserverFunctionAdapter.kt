/*
 * Adapts a (String?) -> Unit lambda into an Observer that passes each changed value to it,
 * comparing by the wrapped function.
 */
package pl.bralavel.events

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class ObserverFunctionAdapter(
    private val function: (String?) -> Unit,
) : Observer<String?>, FunctionAdapter {
    override fun onChanged(value: String?) {
        function(value)
    }

    /**
     * Equal only to adapters wrapping an equal function, so re-wrapping the same lambda matches
     * its earlier Observer.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
