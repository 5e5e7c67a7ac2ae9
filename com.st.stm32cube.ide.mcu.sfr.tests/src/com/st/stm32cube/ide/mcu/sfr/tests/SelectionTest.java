/*
 * One test walks the singleton model through a series of selections: a project, a file in the same
 * project, a closed project, an open editor, a debug launch passed straight to selectionChanged, a
 * selection while event handling is off, and a selection after the listener is removed. A counter
 * of listener events shows when the model reloads.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static com.st.stm32cube.ide.mcu.sfr.tests.Support.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stm32cube.ide.mcu.sfr.model.ISfrRegisterModelListener;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegisterModel;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

/** The model follows the project selected in the workbench. */
class SelectionTest
{
  @Test
  void followsTheSelectedProject() throws Exception
  {
    SfrRegisterModel model = SfrRegisterModel.getInstance();
    int[] calls = { 0 };
    ISfrRegisterModelListener listener = () -> calls[0]++;
    model.addEventListener(listener);

    // The project has no MCU settings, yet selecting it still makes it current and fires one
    // event.
    IProject a = project("selA", null, null, null, null, null);
    select(a);
    assertEquals(a, model.getCurrentProject());
    assertEquals(1, calls[0]);

    IFile file = a.getFile("a.txt");
    file.create(new ByteArrayInputStream("text".getBytes()), true, null);
    select(file);
    // A file resolves to its project, and a project that is already current causes no new event.
    assertEquals(1, calls[0], "the same project again does not reload");

    IProject closed = project("selClosed", null, null, null, null, null);
    closed.close(null);
    // A closed project is ignored, so the current project stays a.
    select(closed);
    assertEquals(a, model.getCurrentProject());

    IProject b = project("selB", null, null, null, null, null);
    IFile bFile = b.getFile("b.txt");
    bFile.create(new ByteArrayInputStream("text".getBytes()), true, null);
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    // The editor's text selection is checked after waitUi lets the pending UI events run.
    IDE.openEditor(page, bFile);
    waitUi(100);
    assertEquals(b, model.getCurrentProject(), "a text selection gives the editor's project");
    page.closeAllEditors(false);

    IProject c = project("selC", null, null, null, null, null);
    // The launch configuration type is only a holder for the CDT project attribute; the working
    // copy is never saved or launched.
    ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType").newInstance(null, "selC");
    config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "selC");
    // selectionChanged is called directly with a null part, since the launch comes in the
    // selection alone.
    model.selectionChanged(null, new StructuredSelection(new Launch(config, ILaunchManager.DEBUG_MODE, null)));
    assertEquals(c, model.getCurrentProject(), "a debug launch gives its configuration's project");

    // While handling is off, selecting a leaves c current; it is switched back on so the later
    // selections are followed.
    model.setHandleSelectionChangedEvents(false);
    select(a);
    assertEquals(c, model.getCurrentProject());
    model.setHandleSelectionChangedEvents(true);

    model.removeEventListener(listener);
    // After removal the project still changes from c to a, but the count stays where it was.
    int before = calls[0];
    select(a);
    assertEquals(a, model.getCurrentProject());
    assertEquals(before, calls[0]);
  }
}
