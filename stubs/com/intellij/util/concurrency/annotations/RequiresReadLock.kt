// Plain stand-in for the IDE platform host: marks code that must run under the read lock.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresReadLock
