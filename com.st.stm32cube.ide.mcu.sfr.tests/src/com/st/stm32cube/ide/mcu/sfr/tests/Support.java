/*
 * Static helpers shared by the test classes, all run on the UI thread. The static block runs on
 * the first use of Support, so the log listener and the product folders property are set before
 * any test loads a project. A test builds a project with project(), then load() selects it in the
 * Project Explorer the way a user would, checks that the model took it as current and returns the
 * model's root. child and names then walk and list that tree, and logged searches everything the
 * platform has logged since the static block ran.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stm32cube.ide.mcu.sfr.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfr.model.SfrTreeNode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.osgi.framework.FrameworkUtil;

/** Projects with their MCU settings, selection in the Project Explorer, and the platform log. */
final class Support
{
  /**
   * A copy-on-write list, so the log listener can add to it while logged() streams over it.
   */
  static final List<IStatus> LOG = new CopyOnWriteArrayList<>();

  static
  {
    Platform.addLogListener((status, plugin) -> LOG.add(status));
    // The folder order db1, db2 is what LoadTest relies on when a device file is looked up by
    // name.
    System.setProperty("com.st.stm32cube.ide.mcu.productdb.folders", data("db1") + "," + data("db2"));
  }

  static String data(String name)
  {
    try
    {
      // FileLocator.toFileURL gives a file: URL for the bundle entry, and getPath turns that into
      // an operating-system path. Any exception becomes an unchecked IllegalStateException so
      // callers need no try block.
      return new File(FileLocator.toFileURL(FrameworkUtil.getBundle(Support.class).getEntry("data/" + name)).getPath()).getPath();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** A project with the MCU settings that are not null. */
  static IProject project(String name, String mcu, String core, String svdName, String svdFile, String custom) throws Exception
  {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    // IProject.create throws if the project already exists, so every call in a run needs a new
    // name.
    project.create(null);
    project.open(null);
    put(project, "com.st.stm32cube.ide.mcu.ide.core", "mcu", mcu);
    put(project, "com.st.stm32cube.ide.mcu.ide.core", "cpu_core", core);
    put(project, "com.st.stm32cube.ide.mcu.ide.core", "svd_name", svdName);
    put(project, "com.st.stm32cube.ide.mcu.sfr", "svd_file_path", svdFile);
    put(project, "com.st.stm32cube.ide.mcu.sfr", "svd_custom_file_path", custom);
    return project;
  }

  static void put(IProject project, String node, String key, String value) throws Exception
  {
    if (value != null)
    {
      // Only non-null values are written, so a null argument leaves the key unset rather than set
      // to an empty value.
      IEclipsePreferences prefs = new ProjectScope(project).getNode(node);
      prefs.put(key, value);
      // The flush saves the node to the project's settings store.
      prefs.flush();
    }
  }

  /** Selects the element in the Project Explorer, as a user clicks it. */
  static void select(Object element) throws Exception
  {
    IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
    ISetSelectionTarget target = (ISetSelectionTarget) view;
    // Clearing the selection first means that selecting the element the view already shows still
    // produces a selection change.
    target.selectReveal(StructuredSelection.EMPTY);
    StructuredSelection selection = new StructuredSelection(element);
    // Up to 100 rounds of 50 ms UI dispatch followed by selectReveal, about 5 s in all. The
    // assertion below fails if the view never reports the selection.
    for (int i = 0; i < 100 && !selection.equals(view.getSite().getSelectionProvider().getSelection()); i++)
    {
      waitUi(50);
      target.selectReveal(selection);
    }
    assertEquals(selection, view.getSite().getSelectionProvider().getSelection());
  }

  static void waitUi(long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    // The do-while drains the event queue at least once even for 0 ms. Display.getCurrent() is
    // null off the UI thread, so this must run on it.
    do
    {
      while (Display.getCurrent().readAndDispatch())
      {
      }
      Thread.sleep(5);
    }
    while (System.currentTimeMillis() < end);
  }

  /** Selects the project and returns the model's root. */
  static SfrTreeNode load(IProject project) throws Exception
  {
    select(project);
    assertEquals(project, SfrRegisterModel.getInstance().getCurrentProject());
    return SfrRegisterModel.getInstance().getInvisibleRoot();
  }

  static SfrTreeNode child(SfrTreeNode node, String... path)
  {
    for (String name : path)
    {
      // Each name picks the first child with that name, and orElseThrow fails the test when none
      // matches. An empty path returns the node itself.
      node = node.getChildren().stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }
    return node;
  }

  static List<String> names(List<SfrTreeNode> nodes)
  {
    return nodes.stream().map(SfrTreeNode::getName).collect(Collectors.toList());
  }

  static boolean logged(String text)
  {
    // The match is on a substring of any status logged so far, including statuses from earlier
    // tests, so callers put the project name in the text to keep the match specific.
    return LOG.stream().anyMatch(status -> status.getMessage().contains(text));
  }
}
