// Small working replacement for the protocol-side code: the protocol entities whose messages may be
// handled while a modal dialog shows. The stand-in shows no dialogs, so every entity already is.
package com.jetbrains.rd.protocol

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime

class PermittedModalityProtocolEntities {
  companion object {
    @JvmStatic
    fun getInstance(): PermittedModalityProtocolEntities = service()
  }

  fun allowAnyModalityPumpingUnder(lifetime: Lifetime, entity: Any) {}
}
