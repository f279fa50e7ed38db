/*
 * Wraps a collector so that each emit runs the wrapped collector's emit under the stored context
 * through withContextUndispatched, which switches context without dispatching to another thread.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

internal class SafeCollector<T>(
    collector: FlowCollector<T>,
    @JvmField val context: CoroutineContext
) : FlowCollector<T> {
    /**
     * Computed once at construction and reused by every emit.
     */
    @JvmField val threadContext: Any = threadContextElements(context)

    @JvmField val collectBlock: suspend (T) -> Unit = { collector.emit(it) }

    override suspend fun emit(value: T) {
        withContextUndispatched(context, value, threadContext, collectBlock)
    }
}
