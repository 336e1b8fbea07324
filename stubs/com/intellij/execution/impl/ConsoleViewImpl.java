// Plain stand-in for the IDE platform host: a console view. Its editor is made on the first request
// of its component, with the host's default cyclic buffer, and is told which view it belongs to.
// No window is shown.
package com.intellij.execution.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ConsoleViewImpl implements Disposable {
  public static final Key<ConsoleViewImpl> CONSOLE_VIEW = Key.create("ConsoleView");
  private static final int DEFAULT_CYCLIC_BUFFER_SIZE = 1024 * 1024;

  private final JPanel myMainPanel = new JPanel();
  private ConsoleState myState;
  private EditorEx myEditor;
  /** Set to keep the next append at the end from scrolling there. */
  protected boolean myCancelStickToEnd;

  public ConsoleViewImpl(Project project, GlobalSearchScope searchScope, boolean viewer, ConsoleState initialState,
                         boolean usePredefinedMessageFilter) {
    myState = initialState;
  }

  protected abstract EditorEx doCreateConsoleEditor();

  protected void rehighlightHyperlinksAndFoldings() {
  }

  public JComponent getComponent() {
    if (myEditor == null) {
      myEditor = doCreateConsoleEditor();
      myEditor.getDocument().setCyclicBufferSize(DEFAULT_CYCLIC_BUFFER_SIZE);
      myEditor.putUserData(CONSOLE_VIEW, this);
    }
    return myMainPanel;
  }

  public EditorEx getEditor() {
    return myEditor;
  }

  protected boolean isStickingToEnd(EditorEx editor) {
    return editor.getScrollingModel().getVisibleAreaEnd() >= editor.getDocument().getTextLength();
  }

  public void scrollToEnd() {
    if (myEditor != null) myEditor.getScrollingModel().scrollTo(myEditor.getDocument().getTextLength());
  }

  @Override
  public void dispose() {
    myState = myState.dispose();
    if (myEditor != null) myEditor.putUserData(CONSOLE_VIEW, null);
  }
}
