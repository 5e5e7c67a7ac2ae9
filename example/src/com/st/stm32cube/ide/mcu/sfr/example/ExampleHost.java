/*
 * Example host: does the part of the IDE that shows the SFR model. Once the workbench is up it
 * imports the project folders named in the system property sfr.example.projects (comma-separated),
 * selects each in the Project Explorer, runs the plug-in's refresh command, prints the model each
 * time it changes, then closes the workbench.
 */
package com.st.stm32cube.ide.mcu.sfr.example;

import com.st.stm32cube.ide.mcu.sfr.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfr.model.SfrDevice;
import com.st.stm32cube.ide.mcu.sfr.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfr.model.SfrPeripheralIRQ;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfr.model.SfrTreeNode;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Registered as an IStartup, so the workbench calls earlyStartup once it is started.
 */
public class ExampleHost implements IStartup
{
  @Override
  public void earlyStartup()
  {
    IWorkbench workbench = PlatformUI.getWorkbench();
    // asyncExec moves the work onto the display thread, where the view calls and the
    // readAndDispatch loop in dispatch must run.
    workbench.getDisplay().asyncExec(() -> {
      try
      {
        run(workbench);
      }
      catch (Exception e)
      {
        // A failure prints its stack and exits with status 1 before the workbench is closed; on
        // success the workbench closes after the refresh returns.
        e.printStackTrace();
        System.exit(1);
      }
      workbench.close();
    });
  }

  private void run(IWorkbench workbench) throws Exception
  {
    SfrRegisterModel model = SfrRegisterModel.getInstance();
    // Registered before any selection so every model event, including the one from each project
    // selection, prints the tree.
    model.addEventListener(() -> print(model));
    IViewPart explorer = workbench.getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // An unset property gives one empty entry, and empty or blank entries between commas are
    // skipped.
    for (String folder : System.getProperty("sfr.example.projects", "").split(","))
    {
      if (folder.isBlank())
      {
        continue;
      }
      // The project name comes from the folder's .project file, not from the folder's name.
      IProjectDescription description = workspace.loadProjectDescription(new Path(folder.trim()).append(".project"));
      IProject project = workspace.getRoot().getProject(description.getName());
      // An existing project of that name is reused, so a second run on the same workspace does not
      // fail on create.
      if (!project.exists())
      {
        project.create(description, null);
      }
      project.open(null);
      System.out.println("Selecting " + project.getName() + " in the Project Explorer");
      StructuredSelection selection = new StructuredSelection(project);
      // Up to 100 rounds of 50 ms dispatch, each followed by selectReveal. The selection is not
      // cleared first, and the loop simply ends if the view never reports the selection.
      for (int i = 0; i < 100 && !selection.equals(explorer.getSite().getSelectionProvider().getSelection()); i++)
      {
        dispatch(workbench.getDisplay(), 50);
        ((ISetSelectionTarget) explorer).selectReveal(selection);
      }
    }
    System.out.println("Running the refresh command");
    // Runs once, after every folder has been selected, so it works on whichever project the model
    // holds last.
    workbench.getService(IHandlerService.class).executeCommand("com.st.stm32cube.ide.mcu.sfr.refresh", null);
  }

  private static void dispatch(Display display, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    // A plain while loop, so 0 ms dispatches nothing, unlike the do-while in the tests' waitUi.
    while (System.currentTimeMillis() < end)
    {
      while (display.readAndDispatch())
      {
      }
      Thread.sleep(5);
    }
  }

  private static void print(SfrRegisterModel model)
  {
    IProject project = model.getCurrentProject();
    System.out.println("SFR model of " + (project == null ? "no project" : project.getName()));
    for (SfrTreeNode device : model.getInvisibleRoot().getChildren())
    {
      print(device, "  ");
    }
    // TreeMap orders the string keys as text, so IRQ "100" prints before "21".
    for (Map.Entry<String, SfrPeripheralIRQ> irq : new TreeMap<>(model.getIrqInfo()).entrySet())
    {
      System.out.println("  IRQ " + irq.getKey() + " " + irq.getValue().getPeripheral() + " " + irq.getValue().getName());
    }
  }

  private static void print(SfrTreeNode node, String indent)
  {
    String line;
    if (node instanceof SfrPeripheral)
    {
      line = "peripheral " + node.getName() + " base " + ((SfrPeripheral) node).getBaseAddress();
    }
    else if (node instanceof SfrRegister)
    {
      SfrRegister register = (SfrRegister) node;
      // Size is printed in decimal, while address and reset value go through string concatenation.
      line = "register " + node.getName() + " address " + register.getAddress() + " size " + register.getSize().decString()
          + " " + register.getAccessPermission() + " reset " + register.getResetValue();
    }
    else if (node instanceof SfrBitField)
    {
      SfrBitField field = (SfrBitField) node;
      line = "field " + node.getName() + " lsb " + field.getLsb().decString() + " size " + field.getSize().decString()
          + " " + field.getAccessPermission() + " reset " + field.getResetValue();
    }
    else
    {
      // Any node that is neither a device nor a peripheral, register or field prints as a group.
      line = (node instanceof SfrDevice ? "device " : "group ") + node.getName();
    }
    System.out.println(indent + line);
    // Each level adds two spaces of indent under its parent line.
    for (SfrTreeNode child : node.getChildren())
    {
      print(child, indent + "  ");
    }
  }
}
