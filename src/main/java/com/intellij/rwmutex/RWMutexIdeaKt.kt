/*
 * Top-level factory that returns RWMutexIdeaImpl with default reader cancellation.
 */
@file:JvmName("RWMutexIdeaKt")

package com.intellij.rwmutex

fun RWMutexIdea(): RWMutexIdea = RWMutexIdeaImpl()
