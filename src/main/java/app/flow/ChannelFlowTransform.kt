/*
 * Wraps an upstream flow in the internal channel-flow operator class from kotlinx.coroutines
 * without changing its values, so that context, buffer capacity and overflow settings can be
 * applied to it; the suppressions allow subclassing those internal classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator

class ChannelFlowTransform<T>(
    flow: Flow<T>,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.OPTIONAL_CHANNEL,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlowOperator<T, T>(flow, context, capacity, onBufferOverflow) {
    /**
     * Builds a copy over the same upstream flow with the merged settings, leaving this instance
     * unchanged.
     */
    override fun create(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): ChannelFlow<T> = ChannelFlowTransform(flow, context, capacity, onBufferOverflow)

    /**
     * Passes each upstream value straight to the collector, with no transformation.
     */
    override suspend fun flowCollect(collector: FlowCollector<T>) = flow.collect(collector)
}
