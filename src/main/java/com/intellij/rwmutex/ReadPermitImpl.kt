/*
 * Read permit that releases its inner read permit exactly once and, when built with a coroutine
 * context, can cancel that coroutine. A compare-and-set of state from 0 to 1 makes a second
 * release throw IllegalStateException before anything else is touched. A cancellable permit
 * removes itself from the owner's activeReaders under its lock, then releases the inner mutex.
 */
package com.intellij.rwmutex

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel

internal class ReadPermitImpl(
    private val mutex: RWMutexIdeaImpl,
    private val coroutineContextToCancel: CoroutineContext?
) : ReadPermit {
    internal companion object {
        private val stateUpdater: AtomicIntegerFieldUpdater<ReadPermitImpl> =
            AtomicIntegerFieldUpdater.newUpdater(ReadPermitImpl::class.java, "state")
    }

    @Volatile
    private var state: Int = 0

    internal val cancellable: Boolean get() = coroutineContextToCancel != null

    override fun release() {
        check(stateUpdater.compareAndSet(this, 0, 1)) { "This 'read' permit has already been released" }
        if (cancellable) {
            mutex.activeReadersLock.withLock {
                mutex.activeReaders.remove(this)
            }
        }
        mutex.mutex.releaseReadPermit()
    }

    fun cancel() {
        check(cancellable) { "This permit is not cancellable" }
        // The non-null context is guaranteed by the cancellable check above.
        coroutineContextToCancel!!.cancel(ReadCancellationException)
    }
}
