package com.intellij.rwmutex

/**
 * Represents a permit to acquire, so it must be explicitly released.
 */
interface Permit {
    /**
     * Releases the associated permit exactly once.
     */
    fun release()
}
