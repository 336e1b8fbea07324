// Small working replacement for the protocol-side platform utilities: a service with a lifetime.
// The stand-in host disposes of no services, so the lifetime lasts as long as the process.
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService {
  protected val serviceLifetime: Lifetime = LifetimeDefinition()
}
