package com.intellij.rwmutex

/**
 * IDEA implementation read-write mutex.
 *
 * Provides a synchronization between acquires and releases of permits in different modes:
 * - read
 * - write intent
 * - write
 *
 * Acquired in the write intent mode permit combines [read] permit and could be upgraded to [write] permit where [write] permit is exclusive to all other kinds of permits.
 * Please see the concrete methods documentations for more information.
 *
 * All acquired permits must be released exactly once, because permits release callbacks are not idempotent.
 */
interface RWMutexIdea {
    /**
     * Acquires a lock in the read mode according to a read-write reentrable mutex protocol and provides a [ReadPermit] witness that must be released when the operation under critical section is complete.
     *
     * [cancelOnAcquireWritePermit] specifies whether the coroutine that acquired "read" permit should be cancelled in favour to the coroutine that awaits "write" permit.
     * The associated running coroutine of the acquired [ReadPermit] is then cancelled with [ReadCancellationException].
     * [cancelOnAcquireWritePermit] is only beneficial for long read-heavy operations that periodically reacquire [ReadPermit] in between.
     */
    suspend fun acquireReadPermit(cancelOnAcquireWritePermit: Boolean): ReadPermit?

    /**
     * Attempts to acquire a lock in the read mode in a non-suspendable way.
     *
     * If succeeded, we have to [release] acquired [ReadPermit] after resuming of the critical section as well but do not have to retain in the machine code and suspend-to-resume protocols with multiple continuation in favour to a freedom of throwing out of critical section without releasing acquired "read" permit.
     *
     * If failed, we can provide an alternative non-critical behaviour or suspend and retain it later to execute critical section.
     */
    fun tryAcquireReadPermit(): ReadPermit?

    /**
     * Acquires a lock in the write mode according to the read-write reentrable mutex protocol and provides a [WritePermit] witness that must be released when the operation under critical section is complete.
     */
    suspend fun acquireWritePermit(): WritePermit?

    /**
     * Attempts to acquire a lock in the write mode in a non-suspendable way.
     *
     * If succeeded, we have to [release] acquired [WritePermit] after resuming of the critical section as well but do not have to retain in the machine code and suspend-to-resume protocols with multiple continuation in favour to a freedom of throwing out of critical section without releasing acquired "write" permit.
     *
     * If failed, we can provide an alternative non-critical behaviour or suspend and retain it later to execute critical section.
     */
    fun tryAcquireWritePermit(): WritePermit?

    /**
     * Acquires a lock in the write intent mode according to a read-write reentrable mutex protocol and provides a [WriteIntentPermit] witness that must be released when the operation under critical section is complete.
     * Acquired [WriteIntentPermit] combines [read] permit and could be later upgraded to [write] permit with [WriteIntentPermit.acquireWritePermit] exclusive to any other kind of permits.
     */
    suspend fun acquireWriteIntentPermit(): WriteIntentPermit?

    /**
     * Attempts to acquire a lock in the write intent mode in a non-suspendable way.
     *
     * If succeeded, we have to [release] acquired [WriteIntentPermit] or upgrade it to the "write" mode after resuming of the critical section as well but do not have to retain in the machine code and suspend-to-resume protocols with multiple continuation in favour to a freedom of throwing out of critical section without releasing acquired permits.
     *
     * If failed, we can provide an alternative non-critical behaviour or suspend and retain it later to execute critical section.
     */
    fun tryAcquireWriteIntentPermit(): WriteIntentPermit?

    /**
     * Returns current write epoch which can be really useful as a heuristic to check for any impacting changes within the running lock-free attempt between acquires of "read" permit explicitly.
     * However, it should be strictly combined with other synchronization mechanisms to provide correctness because of potential "ABA" problem.
     */
    val writeEpoch: Long
}
