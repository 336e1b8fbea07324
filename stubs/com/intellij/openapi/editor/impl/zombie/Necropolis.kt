// Plain stand-in for the IDE platform host: the project service that keeps closed editors' state
// for their next opening; the stand-in keeps none.
package com.intellij.openapi.editor.impl.zombie

class Necropolis
