package com.intellij.rwmutex

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class WriteIntentPermitImpl(
    private val mutex: RWMutexIdeaImpl,
) : WriteIntentPermit {
    internal companion object {
        private val stateUpdater: AtomicIntegerFieldUpdater<WriteIntentPermitImpl> =
            AtomicIntegerFieldUpdater.newUpdater(WriteIntentPermitImpl::class.java, "state")

        private const val HELD = 0
        private const val UPGRADED = 1
        private const val RELEASED = 2
    }

    /**
     * UPGRADED lasts from the start of an upgrade until its write permit is released or the upgrade
     * fails. Releasing or upgrading again needs HELD.
     */
    @Volatile
    private var state: Int = HELD

    override suspend fun acquireWritePermit(): WritePermit? {
        // Moves to UPGRADED first, so a second upgrade or a release during this one fails the
        // check.
        checkHeld(UPGRADED)
        // A cancelled upgrade comes back through downgradeState.
        mutex.mutex.upgradeWriteIntentToWrite()
        return WritePermitImpl(mutex)
    }

    override fun tryAcquireWritePermit(): WritePermit? {
        checkHeld(UPGRADED)
        if (mutex.mutex.tryUpgradeWriteIntentToWrite()) return WritePermitImpl(mutex)
        // A refused try is over at once, so the permit goes back to HELD for a later upgrade or
        // release.
        downgradeState()
        return null
    }

    override fun release() {
        checkHeld(RELEASED)
        // Forgotten before the mutex lets the next write intent in, so no later write downgrades it.
        mutex.acquiredWriteIntentPermit = null
        mutex.mutex.releaseWriteIntentPermit()
    }

    /**
     * Back to plain write intent once the upgrade is over or has failed.
     */
    fun downgradeState() {
        // A no-op from HELD or RELEASED.
        stateUpdater.compareAndSet(this, UPGRADED, HELD)
    }

    private fun checkHeld(newState: Int) {
        // A failed compare-and-set leaves the state as it was. The message reads the state again
        // afterwards.
        check(stateUpdater.compareAndSet(this, HELD, newState)) {
            if (state == RELEASED) "This 'write intent' permit has already been released"
            else "This 'write intent' permit is upgraded to a 'write' permit that is not released"
        }
    }
}
