package com.intellij.rwmutex

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class WritePermitImpl(
    private val mutex: RWMutexIdeaImpl,
) : WritePermit {
    internal companion object {
        private val stateUpdater: AtomicIntegerFieldUpdater<WritePermitImpl> =
            AtomicIntegerFieldUpdater.newUpdater(WritePermitImpl::class.java, "state")
    }

    /**
     * 0 means held and 1 means released. The compare-and-set makes a second release throw instead
     * of releasing the mutex twice.
     */
    @Volatile
    private var state: Int = 0

    /**
     * Advances the write epoch while still exclusive. A write permit that came from an upgrade
     * leaves its write intent permit held, to be upgraded again or released.
     */
    override fun release() {
        check(stateUpdater.compareAndSet(this, 0, 1)) { "This 'write' permit has already been released" }
        // Incremented before the mutex is released, while the writer is still alone. Each release
        // adds one, so the first write takes the epoch from 0 to 1.
        mutex._writeEpoch++
        mutex.acquiredWriteIntentPermit?.downgradeState()
        mutex.mutex.releaseWritePermit()
    }
}
