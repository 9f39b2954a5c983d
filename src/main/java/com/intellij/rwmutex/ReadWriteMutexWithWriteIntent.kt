/*
 * Permit-free mutex contract: each mode has a suspending acquire, a Boolean try and a release,
 * plus write-intent-to-write upgrades.
 */
package com.intellij.rwmutex

interface ReadWriteMutexWithWriteIntent {
    suspend fun acquireReadPermit()
    fun tryAcquireReadPermit(): Boolean
    fun releaseReadPermit()

    suspend fun acquireWritePermit()
    fun tryAcquireWritePermit(): Boolean
    fun releaseWritePermit()

    suspend fun acquireWriteIntentPermit()
    fun tryAcquireWriteIntentPermit(): Boolean
    fun releaseWriteIntentPermit()

    suspend fun upgradeWriteIntentToWrite()
    fun tryUpgradeWriteIntentToWrite(): Boolean
}
