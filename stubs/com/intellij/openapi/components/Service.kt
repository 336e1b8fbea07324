// Plain stand-in for the IDE platform host: marks a light service, made on first request.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}
