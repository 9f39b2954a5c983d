package com.intellij.rwmutex

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps the permits in one state Long and the suspended acquires in wait queues, both guarded by
 * lock. Waiters are resumed and hooks are called outside the lock.
 */
internal open class ReadWriteMutexWithWriteIntentImpl : ReadWriteMutexWithWriteIntent {
    /**
     * granted is set under the lock, so a cancellation knows whether to leave the queue or to
     * release the permit again.
     */
    private class Waiter(val continuation: CancellableContinuation<Unit>, var granted: Boolean = false)

    private val lock = ReentrantLock()

    @Volatile
    private var state: Long = 0
    private val waitingReaders = ArrayDeque<Waiter>()
    private val waitingWriteIntents = ArrayDeque<Waiter>()
    private val waitingWriters = ArrayDeque<Waiter>()
    /** Holds at most the upgrade of the write intent holder. */
    private val waitingUpgrade = ArrayDeque<Waiter>()

    /**
     * Read without the lock through the volatile state. An upgrade counts as a waiting writer, so
     * new readers are held back for it as well.
     */
    val hasWaitingWriters: Boolean
        get() = state.let { it.waitingWritersCount > 0 || it.upgradingWriteIntentToWrite }

    /**
     * Called outside the lock when a waiting upgrade is cancelled. The caller still holds its write intent.
     */
    open fun onUpgradeWriteIntentToWriteCancelled() {}

    /**
     * Called outside the lock once a writer or an upgrade shows in [hasWaitingWriters] and has to wait.
     */
    open fun onAcquireWritePermitSuspended() {}

    override suspend fun acquireReadPermit() =
        acquire(waitingReaders, ::tryAcquireReadPermit) { granted -> if (granted) releaseReadPermit() }

    /**
     * Refused while a writer or an upgrade waits, so a steady stream of readers cannot keep a
     * writer out.
     */
    override fun tryAcquireReadPermit(): Boolean = lock.withLock {
        (!state.writePermitAcquired && !hasWaitingWriters)
            .also { if (it) setState(activeReadersCount = state.activeReadersCount + 1) }
    }

    override fun releaseReadPermit() = change { setState(activeReadersCount = state.activeReadersCount - 1) }

    override suspend fun acquireWritePermit() =
        acquire(waitingWriters, ::tryAcquireWritePermit, { setState(waitingWritersCount = state.waitingWritersCount + it) }) { granted ->
            if (granted) releaseWritePermit()
        }

    override fun tryAcquireWritePermit(): Boolean = lock.withLock {
        val s = state
        (!s.writePermitAcquired && !s.writeIntentPermitAcquired && s.activeReadersCount == 0)
            .also { if (it) setState(writePermitAcquired = true) }
    }

    /**
     * After an upgrade the write intent stays held, to be released on its own.
     */
    override fun releaseWritePermit() = change(afterWrite = true) { setState(writePermitAcquired = false) }

    override suspend fun acquireWriteIntentPermit() =
        acquire(waitingWriteIntents, ::tryAcquireWriteIntentPermit) { granted -> if (granted) releaseWriteIntentPermit() }

    /**
     * Readers do not keep a write intent out, but a waiting writer does.
     */
    override fun tryAcquireWriteIntentPermit(): Boolean = lock.withLock {
        val s = state
        (!s.writePermitAcquired && !s.writeIntentPermitAcquired && s.waitingWritersCount == 0)
            .also { if (it) setState(writeIntentPermitAcquired = true) }
    }

    override fun releaseWriteIntentPermit() = change { setState(writeIntentPermitAcquired = false) }

    override suspend fun upgradeWriteIntentToWrite() =
        acquire(waitingUpgrade, ::tryUpgradeWriteIntentToWrite, { setState(upgradingWriteIntentToWrite = it > 0) }) { granted ->
            if (granted) releaseWritePermit()
            // Runs whether or not the upgrade had been granted, since the write intent is still
            // held either way.
            onUpgradeWriteIntentToWriteCancelled()
        }

    /**
     * Checks only the readers. The caller must hold the write intent, which already keeps writers
     * and other write intents out.
     */
    override fun tryUpgradeWriteIntentToWrite(): Boolean = lock.withLock {
        (state.activeReadersCount == 0).also { if (it) setState(writePermitAcquired = true) }
    }

    /**
     * Grants at once through [tryAcquire] or queues the waiter, counted by [countWaiting] (+1 on
     * entry, -1 when a cancellation takes it out). [cancelled] runs outside the lock once the
     * acquire is cancelled, told whether the permit had been granted.
     */
    private suspend fun acquire(
        queue: ArrayDeque<Waiter>,
        tryAcquire: () -> Boolean,
        countWaiting: (Int) -> Unit = {},
        cancelled: (granted: Boolean) -> Unit,
    ): Unit = suspendCancellableCoroutine { continuation ->
        val waiter = Waiter(continuation)
        // The try and the enqueue share one lock hold, so no release can slip between a failed try
        // and the waiter joining the queue.
        val grantedAtOnce = lock.withLock {
            tryAcquire().also {
                waiter.granted = it
                if (!it) {
                    queue.addLast(waiter)
                    countWaiting(1)
                }
            }
        }
        // Installed before the resume below, so a cancellation that beats the resume still finds
        // granted set and gives the permit back.
        continuation.invokeOnCancellation {
            var granted = true
            // Clearing an upgrade counts as the end of a write, so readers it held back go in even
            // while a writer waits.
            change(afterWrite = queue === waitingUpgrade) {
                granted = waiter.granted
                if (!granted) {
                    queue.remove(waiter)
                    countWaiting(-1)
                }
            }
            cancelled(granted)
        }
        if (grantedAtOnce) {
            continuation.resume(Unit)
        } else if (queue === waitingWriters || queue === waitingUpgrade) {
            onAcquireWritePermitSuspended()
        }
    }

    /**
     * Runs [block] under the lock, then resumes the waiters that the new state lets in.
     */
    private fun change(afterWrite: Boolean = false, block: () -> Unit) {
        // Collected under the lock but resumed after it, so no waiter code runs while the lock is
        // held.
        val granted = ArrayList<Waiter>()
        lock.withLock {
            block()
            handOn(afterWrite, granted)
        }
        granted.forEach { it.continuation.resume(Unit) }
    }

    /**
     * The last reader out lets the waiting upgrade in. Once a write is over ([afterWrite]) or no
     * writer waits, all waiting readers and the first waiting write intent go in. The next writer
     * goes once nothing is held.
     */
    private fun handOn(afterWrite: Boolean, granted: MutableList<Waiter>) {
        // A held write permit keeps everyone out, so there is nothing to hand on.
        if (state.writePermitAcquired) return
        if (state.upgradingWriteIntentToWrite) {
            if (state.activeReadersCount == 0) {
                // upgradingWriteIntentToWrite is set only while the upgrade waiter is queued, so
                // removeFirst finds it.
                granted += waitingUpgrade.removeFirst()
                setState(writePermitAcquired = true, upgradingWriteIntentToWrite = false)
            }
        } else if (afterWrite || state.waitingWritersCount == 0) {
            // Example: after a write, with 2 readers and 1 writer waiting, both readers go in, the
            // count grows by 2, and the writer stays queued until they release.
            setState(activeReadersCount = state.activeReadersCount + waitingReaders.size)
            granted += waitingReaders
            waitingReaders.clear()
            if (!state.writeIntentPermitAcquired && waitingWriteIntents.isNotEmpty()) {
                granted += waitingWriteIntents.removeFirst()
                setState(writeIntentPermitAcquired = true)
            }
        }
        // Readers just let in keep this writer waiting. A held write intent does the same,
        // including one in the middle of an upgrade.
        if (!state.writeIntentPermitAcquired && state.activeReadersCount == 0 && waitingWriters.isNotEmpty()) {
            granted += waitingWriters.removeFirst()
            setState(writePermitAcquired = true, waitingWritersCount = state.waitingWritersCount - 1)
        }
        // Marked under the lock, so a cancellation racing the resume releases the permit instead
        // of leaving the queue.
        granted.forEach { it.granted = true }
    }

    private fun setState(
        writePermitAcquired: Boolean = state.writePermitAcquired,
        writeIntentPermitAcquired: Boolean = state.writeIntentPermitAcquired,
        upgradingWriteIntentToWrite: Boolean = state.upgradingWriteIntentToWrite,
        waitingWritersCount: Int = state.waitingWritersCount,
        activeReadersCount: Int = state.activeReadersCount,
    ) {
        // resumingWaitingReaders is carried over unchanged, and nothing here sets it.
        state = constructState(
            writePermitAcquired, writeIntentPermitAcquired, upgradingWriteIntentToWrite,
            state.resumingWaitingReaders, waitingWritersCount, activeReadersCount,
        )
    }
}
