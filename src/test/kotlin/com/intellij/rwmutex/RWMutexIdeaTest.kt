/*
 * Checks the permit objects of RWMutexIdea: shared reads, exclusive writes and the write epoch,
 * write intent beside readers, upgrades and their cancellation, cancellable readers cancelled by a
 * waiting writer, and the errors for permits released twice or out of order. JUnit's default
 * lifecycle makes a new test instance, and so a fresh mutex, for each test.
 */
package com.intellij.rwmutex

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RWMutexIdeaTest {
    private val mutex = RWMutexIdea()

    @Test
    fun `read permits are shared`() = runBlocking(Dispatchers.Default) {
        val first = mutex.acquireReadPermit(false)!!
        val second = mutex.tryAcquireReadPermit()!!
        first.release()
        // One read permit is still held, so the write permit is refused.
        assertNull(mutex.tryAcquireWritePermit())
        second.release()
        mutex.tryAcquireWritePermit()!!.release()
    }

    @Test
    fun `write permits are exclusive and each write advances the epoch`() = runBlocking(Dispatchers.Default) {
        val write = mutex.acquireWritePermit()!!
        assertNull(mutex.tryAcquireReadPermit())
        assertNull(mutex.tryAcquireWriteIntentPermit())
        assertNull(mutex.tryAcquireWritePermit())
        assertEquals(0, mutex.writeEpoch)
        write.release()
        // Only releasing a write permit moves the epoch: 0 while held, 1 after, 2 after the next
        // write; the read and write intent permits below leave it at 2.
        assertEquals(1, mutex.writeEpoch)
        mutex.tryAcquireWritePermit()!!.release()
        assertEquals(2, mutex.writeEpoch)

        mutex.acquireReadPermit(false)!!.release()
        val writeIntent = mutex.acquireWriteIntentPermit()!!
        writeIntent.release()
        assertEquals(2, mutex.writeEpoch)
    }

    @Test
    fun `a write intent permit shares with readers and excludes other write intents and writers`() = runBlocking(Dispatchers.Default) {
        val read = mutex.acquireReadPermit(false)!!
        val writeIntent = mutex.acquireWriteIntentPermit()!!
        mutex.tryAcquireReadPermit()!!.release()
        assertNull(mutex.tryAcquireWriteIntentPermit())
        assertNull(mutex.tryAcquireWritePermit())
        // Queued behind the held write intent; releasing that one hands its place to this waiter
        // while the read permit is still held.
        val otherWriteIntent = async(start = UNDISPATCHED) { mutex.acquireWriteIntentPermit()!! }
        writeIntent.release()
        withTimeout(TIMEOUT) { otherWriteIntent.await() }.release()
        read.release()
        mutex.tryAcquireWritePermit()!!.release()
    }

    @Test
    fun `an upgrade waits for the readers, and a cancelled upgrade leaves the write intent usable`() = runBlocking(Dispatchers.Default) {
        val writeIntent = mutex.acquireWriteIntentPermit()!!
        val read = mutex.acquireReadPermit(false)!!
        assertNull(writeIntent.tryAcquireWritePermit())
        val upgrade = launch(start = UNDISPATCHED) { writeIntent.acquireWritePermit() }
        // The cancelled upgrade must stop counting as a waiting writer, or the next reader would
        // be refused; the second upgrade below passes checkHeld only if the state went back to
        // HELD.
        upgrade.cancelAndJoin()
        mutex.tryAcquireReadPermit()!!.release()

        val write = async(start = UNDISPATCHED) { writeIntent.acquireWritePermit()!! }
        // Gives the upgrade time to finish if it wrongly could while a reader still holds its
        // permit.
        delay(50)
        assertFalse(write.isCompleted)
        read.release()
        withTimeout(TIMEOUT) { write.await() }.release()
        assertEquals(1, mutex.writeEpoch)
        mutex.tryAcquireReadPermit()!!.release()
        writeIntent.release()
        mutex.tryAcquireWritePermit()!!.release()
    }

    @Test
    fun `cancellable readers are cancelled when a writer or an upgrade has to wait`() = runBlocking(Dispatchers.Default) {
        val plainRead = mutex.acquireReadPermit(false)!!
        val causes = ArrayList<Throwable>()
        // Catches the cancellation sent when a writer has to wait, records it, and releases the
        // read permit in finally.
        fun cancellableReader() = launch(start = UNDISPATCHED) {
            val read = mutex.acquireReadPermit(true)!!
            try {
                awaitCancellation()
            } catch (e: CancellationException) {
                synchronized(causes) { causes += e }
            } finally {
                read.release()
            }
        }
        val readers = listOf(cancellableReader(), cancellableReader())
        val write = async(start = UNDISPATCHED) { mutex.acquireWritePermit()!! }
        withTimeout(TIMEOUT) { readers.forEach { it.join() } }
        // The plain read permit is never cancelled and still keeps the writer out.
        assertFalse(write.isCompleted)
        plainRead.release()
        withTimeout(TIMEOUT) { write.await() }.release()

        val writeIntent = mutex.acquireWriteIntentPermit()!!
        cancellableReader()
        withTimeout(TIMEOUT) { writeIntent.acquireWritePermit()!! }.release()

        assertEquals(3, causes.size)
        causes.forEach { assertSame(ReadCancellationException, it) }
        // Java serialization of the singleton must read back the same instance, so identity checks
        // on it keep working.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(ReadCancellationException) }
        assertSame(ReadCancellationException, ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject())
    }

    @Test
    fun `a permit released twice or a write intent released while upgraded throws`() = runBlocking(Dispatchers.Default) {
        val read = mutex.acquireReadPermit(false)!!
        read.release()
        assertThrows(IllegalStateException::class.java) { read.release() }

        val writeIntent = mutex.acquireWriteIntentPermit()!!
        val write = writeIntent.acquireWritePermit()!!
        // Releasing the write intent while its upgrade's write permit is held fails, as checkHeld
        // finds UPGRADED, not HELD.
        assertThrows(IllegalStateException::class.java) { writeIntent.release() }
        write.release()
        assertThrows(IllegalStateException::class.java) { write.release() }
        writeIntent.release()
        assertThrows(IllegalStateException::class.java) { writeIntent.release() }
        // The failed releases left the mutex unchanged, so a write permit is free.
        assertNotNull(mutex.tryAcquireWritePermit())
    }
}
