// Plain stand-in for the IDE platform host: a Search Everywhere contributor that gives weighted
// results for a pattern, renders them and handles the selected one.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.Processor;
import org.jetbrains.annotations.Nullable;

import javax.swing.ListCellRenderer;
import java.util.Collections;
import java.util.List;

/**
 * In this stub the interface stands alone, unlike the platform's interface, which extends
 * SearchEverywhereContributor and so brings more members.
 */
public interface WeightedSearchEverywhereContributor<I> {
  String getSearchProviderId();

  String getGroupName();

  default String getFullGroupName() { return getGroupName(); }

  int getSortWeight();

  default boolean showInFindResults() { return false; }

  ListCellRenderer<? super I> getElementsRenderer();

  default List<AnAction> getActions(Runnable onChanged) { return Collections.emptyList(); }

  void fetchWeightedElements(String pattern, ProgressIndicator progressIndicator, Processor<? super FoundItemDescriptor<I>> consumer);

  boolean processSelectedItem(I selected, int modifiers, String searchText);

  default @Nullable Object getDataForItem(I element, String dataId) { return null; }

  default boolean isShownInSeparateTab() { return false; }

  @Deprecated
  default int getElementPriority(I element, String searchPattern) { return 0; }

  default boolean isDumbAware() { return false; }
}
