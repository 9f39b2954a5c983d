/*
 * Single shared cancellation cause for readers; readResolve keeps deserialization returning this
 * same object.
 */
package com.intellij.rwmutex

import java.util.concurrent.CancellationException

object ReadCancellationException : CancellationException("The running 'read' operation associated with the acquired `ReadPermit` has been cancelled by `RWMutexIdea`") {
    private fun readResolve(): Any = ReadCancellationException
}
