/*
 * Names the exclusive write permit; it adds nothing to Permit.
 */
package com.intellij.rwmutex

interface WritePermit : Permit
