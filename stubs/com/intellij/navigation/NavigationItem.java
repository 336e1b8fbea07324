// Plain stand-in for the IDE platform host: something the user can go to, with a name and a
// presentation.
package com.intellij.navigation;

import org.jetbrains.annotations.Nullable;

public interface NavigationItem {
  @Nullable String getName();

  @Nullable ItemPresentation getPresentation();

  default void navigate(boolean requestFocus) {}

  default boolean canNavigate() { return false; }

  default boolean canNavigateToSource() { return false; }
}
