// Small working replacement for the protocol-side UI binding: the Swing view of a backend control,
// and whether a component is showing.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import javax.swing.JPanel

/** The stand-in's view binds nothing that outlives [lifetime]: it is a named panel. */
fun BeControl.getView(lifetime: Lifetime): JComponent = JPanel().also { it.name = name }

fun JComponent.showingProperty(): IPropertyView<Boolean> = Property(isShowing).also { showing ->
  addHierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) showing.set(isShowing) }
}
