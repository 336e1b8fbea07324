// Small working replacement for the protocol-side icon helpers: the icon a model icon id names,
// loaded from the class path.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconId
import javax.swing.Icon
import javax.swing.ImageIcon

fun IconId.fromModel(): Icon? = IconId::class.java.getResource(path)?.let(::ImageIcon)
