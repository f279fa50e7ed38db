/*
 * Checks `ChannelFlowTransform` and `SafeCollector` as seen from outside.
 */
package app.flow

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTest {
    @Test
    fun channelFlowTransformForwardsAndFuses() = runBlocking {
        val transform = ChannelFlowTransform(flow { emit(Thread.currentThread().name); emit("next") })
        // The second value shows that emissions pass through in order.
        assertEquals("next", transform.toList()[1])
        val fused = transform.buffer(1).flowOn(Dispatchers.IO)
        // Buffering and moving to another dispatcher fuse into a new `ChannelFlowTransform` rather
        // than wrapping the old one.
        assertTrue(fused is ChannelFlowTransform<*> && fused !== transform)
        // The IO dispatcher runs on the shared default worker threads, so the first emission
        // reports such a thread name.
        assertTrue(fused.toList()[0].startsWith("DefaultDispatcher"))
    }

    @Test
    fun safeCollectorEmitsInItsContext() = runBlocking {
        val seen = mutableListOf<String?>()
        // The collector reads the coroutine name from the context the `SafeCollector` was given,
        // not from the `runBlocking` context.
        SafeCollector(FlowCollector<Int> { seen.add("$it in ${currentCoroutineContext()[CoroutineName]?.name}") }, CoroutineName("widget")).emit(1)
        assertEquals(listOf("1 in widget"), seen)
    }
}
