/*
 * Packs the whole mutex state into one Long and supplies the default implementation's factory. The
 * low four bits are flags, waiting writers are counted from bit 4, active readers from bit 34, and
 * the extension properties below decode each part.
 */
@file:JvmName("ReadWriteMutexWithWriteIntentKt")

package com.intellij.rwmutex

fun ReadWriteMutexWithWriteIntent(): ReadWriteMutexWithWriteIntent = ReadWriteMutexWithWriteIntentImpl()

private const val WRITE_LOCK_ACQUIRED_BIT: Long = 0b001
private const val WRITE_INTENT_LOCK_ACQUIRED_BIT: Long = 0b010
private const val UPGRADING_WRITE_INTENT_TO_WRITE_BIT: Long = 0b100
private const val RESUMING_WAITING_WRITERS_BIT: Long = 0b1000
/**
 * Waiting writers occupy bits 4 through 33, so a count of 2^30 or more would carry into the
 * readers field.
 */
private const val WAITING_WRITERS_COUNT_MULTIPLIER: Long = 1L shl 4
private const val ACTIVE_READERS_COUNT_MULTIPLIER: Long = 1L shl 34

/**
 * Example: write acquired, 2 waiting writers and 3 readers give 1 + 2*16 + 3*2^34 = 51539607585.
 */
internal fun constructState(
    writePermitAcquired: Boolean,
    writeIntentPermitAcquired: Boolean,
    upgradingWriteIntentToWrite: Boolean,
    resumingWaitingReaders: Boolean,
    waitingWritersCount: Int,
    activeReadersCount: Int,
): Long =
    (if (writePermitAcquired) WRITE_LOCK_ACQUIRED_BIT else 0) +
            (if (writeIntentPermitAcquired) WRITE_INTENT_LOCK_ACQUIRED_BIT else 0) +
            (if (upgradingWriteIntentToWrite) UPGRADING_WRITE_INTENT_TO_WRITE_BIT else 0) +
            (if (resumingWaitingReaders) RESUMING_WAITING_WRITERS_BIT else 0) +
            waitingWritersCount * WAITING_WRITERS_COUNT_MULTIPLIER +
            activeReadersCount * ACTIVE_READERS_COUNT_MULTIPLIER

/**
 * A flag is set when OR-ing its bit into the value changes nothing.
 */
internal val Long.writePermitAcquired: Boolean get() = (this or WRITE_LOCK_ACQUIRED_BIT) == this
internal val Long.writeIntentPermitAcquired: Boolean get() = (this or WRITE_INTENT_LOCK_ACQUIRED_BIT) == this
internal val Long.upgradingWriteIntentToWrite: Boolean get() = (this or UPGRADING_WRITE_INTENT_TO_WRITE_BIT) == this
internal val Long.resumingWaitingReaders: Boolean get() = (this or RESUMING_WAITING_WRITERS_BIT) == this
/**
 * The modulo strips the readers field and the division drops the flag bits, so 51539607585 % 2^34
 * = 33 and 33 / 16 = 2.
 */
internal val Long.waitingWritersCount: Int get() = (this % ACTIVE_READERS_COUNT_MULTIPLIER / WAITING_WRITERS_COUNT_MULTIPLIER).toInt()
internal val Long.activeReadersCount: Int get() = (this / ACTIVE_READERS_COUNT_MULTIPLIER).toInt()
