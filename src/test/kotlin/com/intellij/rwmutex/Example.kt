/*
 * Walks through the permit API on one mutex: two shared read permits with a write intent beside
 * them, an upgrade that waits until both readers release, then a cancellable reader that a waiting
 * writer cancels. Each released write permit advances writeEpoch, so the two writes here move it
 * from 0 to 2.
 */
package com.intellij.rwmutex

import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun main() = runBlocking(Dispatchers.Default) {
    val mutex = RWMutexIdea()
    println("writeEpoch before: ${mutex.writeEpoch}")

    val first = mutex.acquireReadPermit(false)!!
    val second = mutex.acquireReadPermit(false)!!
    println("holding two read permits at once")
    val writeIntent = mutex.acquireWriteIntentPermit()!!
    println("took a write intent permit beside them")
    // UNDISPATCHED runs the upgrade up to its suspension before the next print, so completed
    // prints false.
    val upgrade = async(start = UNDISPATCHED) { writeIntent.acquireWritePermit()!! }
    println("upgrade waits for the readers: completed = ${upgrade.isCompleted}")
    first.release()
    second.release()
    upgrade.await().release()
    println("upgraded to a write permit once the readers were gone, and released it")
    writeIntent.release()

    val reader = launch(start = UNDISPATCHED) {
        val read = mutex.acquireReadPermit(true)!!
        println("cancellable reader holds a read permit")
        try {
            awaitCancellation()
        } catch (e: ReadCancellationException) {
            println("cancellable reader cancelled: ${e.message}")
        } finally {
            read.release()
        }
    }
    mutex.acquireWritePermit()!!.release()
    reader.join()
    println("writer went in after the reader let go")
    println("writeEpoch after: ${mutex.writeEpoch}")
}
