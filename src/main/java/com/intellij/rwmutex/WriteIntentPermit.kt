package com.intellij.rwmutex

/**
 * Represents a permit to acquire which must be explicitly released.
 */
interface WriteIntentPermit : Permit {
    /**
     * Acquires a lock in the write mode while being in the write intent mode according to a read-write reentrable mutex protocol and provides a [WritePermit] witness that must be released when the operation under critical section is complete.
     */
    suspend fun acquireWritePermit(): WritePermit?

    /**
     * Attempts to upgrade a lock from write intent to the write mode in a non-suspendable way.
     */
    fun tryAcquireWritePermit(): WritePermit?
}
