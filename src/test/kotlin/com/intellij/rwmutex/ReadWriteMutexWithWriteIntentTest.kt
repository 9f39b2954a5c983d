/*
 * Drives ReadWriteMutexWithWriteIntent through its raw acquire and release calls and checks the
 * grant order of the hand-off: a waiting writer or upgrade blocks new readers, the last reader out
 * lets the upgrade in, readers queued during a write go before the next writer, and cancelled
 * waiters undo their counts. A stress run checks that no writer overlaps another holder.
 */
package com.intellij.rwmutex

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Milliseconds allowed for a queued waiter to be resumed; RWMutexIdeaTest in the same package uses
 * it too.
 */
internal const val TIMEOUT = 10_000L

/**
 * Waiters are launched UNDISPATCHED, so they are queued before the test goes on; they resume on Dispatchers.Default.
 */
class ReadWriteMutexWithWriteIntentTest {
    private val mutex = ReadWriteMutexWithWriteIntent()

    @Test
    fun `readers share, write excludes, upgrade waits for the last reader and returns to write intent`() = runBlocking(Dispatchers.Default) {
        assertTrue(mutex.tryAcquireReadPermit() && mutex.tryAcquireReadPermit())
        assertFalse(mutex.tryAcquireWritePermit())
        assertTrue(mutex.tryAcquireWriteIntentPermit())
        // Two readers and the write intent are held, so neither a second write intent nor an
        // upgrade can go in.
        assertFalse(mutex.tryAcquireWriteIntentPermit() || mutex.tryUpgradeWriteIntentToWrite())

        val upgrade = launch(start = UNDISPATCHED) { mutex.upgradeWriteIntentToWrite() }
        // The queued upgrade sets the upgrading flag, which hasWaitingWriters counts, so new
        // readers are refused.
        assertFalse(mutex.tryAcquireReadPermit())
        mutex.releaseReadPermit()
        delay(50)
        assertFalse(upgrade.isCompleted)
        mutex.releaseReadPermit()
        withTimeout(TIMEOUT) { upgrade.join() }
        assertFalse(mutex.tryAcquireReadPermit())

        // The write intent outlives its upgrade: readers come in again, but writers stay out until
        // it is released.
        mutex.releaseWritePermit()
        assertTrue(mutex.tryAcquireReadPermit())
        assertFalse(mutex.tryAcquireWritePermit())
        mutex.releaseReadPermit()
        mutex.releaseWriteIntentPermit()
        assertTrue(mutex.tryAcquireWritePermit())
        assertFalse(mutex.tryAcquireReadPermit() || mutex.tryAcquireWriteIntentPermit())
    }

    @Test
    fun `a waiting writer holds back new readers, and readers that waited for a write go before the next writer`() = runBlocking(Dispatchers.Default) {
        assertTrue(mutex.tryAcquireReadPermit())
        val firstWriter = launch(start = UNDISPATCHED) { mutex.acquireWritePermit() }
        assertFalse(mutex.tryAcquireReadPermit() || mutex.tryAcquireWriteIntentPermit())
        val reader = launch(start = UNDISPATCHED) { mutex.acquireReadPermit() }
        val secondWriter = launch(start = UNDISPATCHED) { mutex.acquireWritePermit() }

        // Last reader out: no write just ended and two writers wait, so handOn skips the queued
        // reader and grants the first writer, leaving the count at 1.
        mutex.releaseReadPermit()
        withTimeout(TIMEOUT) { firstWriter.join() }
        assertFalse(reader.isCompleted)
        // Ending a write lets every queued reader in although secondWriter waits; with one reader
        // active the writer stays queued until that reader leaves.
        mutex.releaseWritePermit()
        withTimeout(TIMEOUT) { reader.join() }
        delay(50)
        assertFalse(secondWriter.isCompleted)
        mutex.releaseReadPermit()
        withTimeout(TIMEOUT) { secondWriter.join() }
    }

    @Test
    fun `a cancelled waiting writer and a cancelled upgrade leave the mutex usable`() = runBlocking(Dispatchers.Default) {
        assertTrue(mutex.tryAcquireReadPermit())
        // Cancelling the queued writer removes it and takes the waiting count back to 0, so the
        // next reader is admitted.
        launch(start = UNDISPATCHED) { mutex.acquireWritePermit() }.cancelAndJoin()
        assertTrue(mutex.tryAcquireReadPermit())

        assertTrue(mutex.tryAcquireWriteIntentPermit())
        val upgrade = launch(start = UNDISPATCHED) { mutex.upgradeWriteIntentToWrite() }
        val reader = launch(start = UNDISPATCHED) { mutex.acquireReadPermit() }
        // Cancelling the upgrade clears its flag and hands on as after a write, so the queued
        // reader goes in, making three readers.
        upgrade.cancelAndJoin()
        withTimeout(TIMEOUT) { reader.join() }
        repeat(3) { mutex.releaseReadPermit() }
        assertTrue(mutex.tryUpgradeWriteIntentToWrite())
        mutex.releaseWritePermit()
        mutex.releaseWriteIntentPermit()
        assertTrue(mutex.tryAcquireWritePermit())
    }

    @Test
    fun `the state encoding round-trips its example`() {
        // Expected Long for a held write permit, two waiting writers and three active readers with
        // the other flags off: 1 + 32 + 3 * 2^34.
        val state = 1 + 2 * 16 + 3 * (1L shl 34)
        assertEquals(state, constructState(true, false, false, false, 2, 3))
        assertTrue(state.writePermitAcquired)
        assertFalse(state.writeIntentPermitAcquired || state.upgradingWriteIntentToWrite || state.resumingWaitingReaders)
        assertEquals(2, state.waitingWritersCount)
        assertEquals(3, state.activeReadersCount)
    }

    @Test
    fun `mixed reads, writes, upgrades and cancelled acquires never overlap a writer and all finish`() = runBlocking(Dispatchers.Default) {
        val readers = AtomicInteger()
        val writers = AtomicInteger()
        suspend fun hold(counter: AtomicInteger) {
            val writing = counter === writers
            counter.incrementAndGet()
            // A writer must see itself as the only writer and no readers; a reader must see no
            // writer.
            assertEquals(if (writing) 1 else 0, writers.get())
            if (writing) assertEquals(0, readers.get())
            yield()
            counter.decrementAndGet()
        }
        withTimeout(60_000) {
            coroutineScope {
                repeat(30) { worker ->
                    launch {
                        repeat(100) {
                            when ((worker + it) % 3) {
                                0 -> { mutex.acquireReadPermit(); hold(readers); mutex.releaseReadPermit() }
                                1 -> { mutex.acquireWritePermit(); hold(writers); mutex.releaseWritePermit() }
                                else -> {
                                    mutex.acquireWriteIntentPermit()
                                    mutex.upgradeWriteIntentToWrite()
                                    hold(writers)
                                    mutex.releaseWritePermit()
                                    mutex.releaseWriteIntentPermit()
                                }
                            }
                        }
                    }
                }
                repeat(300) {
                    // Each short-lived writer may be cancelled while queued or after being granted
                    // but before resuming; both paths must return the state.
                    val acquire = launch { mutex.acquireWritePermit(); mutex.releaseWritePermit() }
                    yield()
                    acquire.cancel()
                }
            }
        }
        // A free write permit shows that every permit taken above was returned.
        assertTrue(mutex.tryAcquireWritePermit())
    }
}
