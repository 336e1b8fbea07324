// Plain stand-in for the IDE platform host: properties kept in a holder's user data.
package com.intellij.openapi.rd.util

import com.intellij.openapi.util.UserDataHolder
import kotlin.properties.ReadWriteProperty

/** A property kept under a key of its own in the holder's user data. */
fun <T> userData(): ReadWriteProperty<UserDataHolder, T?> = com.jetbrains.rd.platform.util.userData("userData")
