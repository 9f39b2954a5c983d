/*
 * Wraps a lower-level read/write/write-intent mutex in permit objects and cancels readers that
 * opted in when a writer has to wait. Each acquire method first waits on or tries the inner mutex,
 * then wraps the success in a permit that later releases it. Cancellable readers are tracked in
 * activeReaders under activeReadersLock, and the inner mutex's onAcquireWritePermitSuspended hook
 * drains that list. The latest write intent permit is remembered so that a cancelled upgrade can
 * call back into it.
 */
package com.intellij.rwmutex

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext

/**
 * Applied to each tracked reader that gets cancelled; the no-argument constructor passes
 * ReadPermitImpl.cancel.
 */
internal class RWMutexIdeaImpl(
    private val cancelActiveReader: (ReadPermitImpl) -> Unit,
) : RWMutexIdea {
    val mutex: ReadWriteMutexWithWriteIntentImpl = object : ReadWriteMutexWithWriteIntentImpl() {
        override fun onUpgradeWriteIntentToWriteCancelled() {
            // Depends on a write intent acquire having set this field first; otherwise the !!
            // throws NullPointerException.
            acquiredWriteIntentPermit!!.downgradeState()
        }

        override fun onAcquireWritePermitSuspended() {
            cancelActiveReaders()
        }
    }

    constructor() : this({ it.cancel() })

    /**
     * Holds only cancellable read permits; ReadPermitImpl.release removes its own entry under the
     * same lock.
     */
    val activeReaders = ArrayList<ReadPermitImpl>()
    val activeReadersLock = ReentrantLock()

    @Volatile
    @JvmField
    internal var _writeEpoch: Long = 0
    override val writeEpoch: Long get() = _writeEpoch
    val hasWaitingWriters: Boolean get() = mutex.hasWaitingWriters

    /**
     * Overwritten by each successful write intent acquire.
     */
    var acquiredWriteIntentPermit: WriteIntentPermitImpl? = null

    override suspend fun acquireReadPermit(cancelOnAcquireWritePermit: Boolean): ReadPermit? {
        mutex.acquireReadPermit()
        if (cancelOnAcquireWritePermit) {
            val permit = ReadPermitImpl(this, coroutineContext)
            // Checking and adding under the lock that cancelActiveReaders holds keeps this
            // check-then-add from interleaving with a drain of the list.
            activeReadersLock.withLock {
                // a writer is already waiting, so the new reader is cancelled right away instead of being tracked
                if (hasWaitingWriters) {
                    cancelActiveReader(permit)
                } else {
                    activeReaders.add(permit)
                }
            }
            // The permit is returned even if it was just cancelled, and its inner read permit is
            // still held until release.
            return permit
        }
        // A null context makes release skip the activeReaders bookkeeping.
        return ReadPermitImpl(this, null)
    }

    override fun tryAcquireReadPermit(): ReadPermit? {
        return if (mutex.tryAcquireReadPermit()) ReadPermitImpl(this, null) else null
    }

    override suspend fun acquireWritePermit(): WritePermit? {
        mutex.acquireWritePermit()
        return WritePermitImpl(this)
    }

    override fun tryAcquireWritePermit(): WritePermit? {
        return if (mutex.tryAcquireWritePermit()) WritePermitImpl(this) else null
    }

    override suspend fun acquireWriteIntentPermit(): WriteIntentPermit? {
        mutex.acquireWriteIntentPermit()
        // Remembered so that onUpgradeWriteIntentToWriteCancelled can reach this permit.
        return WriteIntentPermitImpl(this).also { acquiredWriteIntentPermit = it }
    }

    override fun tryAcquireWriteIntentPermit(): WriteIntentPermit? {
        return if (mutex.tryAcquireWriteIntentPermit())
            WriteIntentPermitImpl(this).also { acquiredWriteIntentPermit = it }
        else null
    }

    /**
     * Cancelled permits are cleared from the list, so their later release finds nothing to remove
     * there.
     */
    fun cancelActiveReaders() {
        activeReadersLock.withLock {
            activeReaders.forEach(cancelActiveReader)
            activeReaders.clear()
        }
    }
}
