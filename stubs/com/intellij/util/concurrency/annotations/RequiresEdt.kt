// Plain stand-in for the IDE platform host: marks code that must run on the EDT.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
