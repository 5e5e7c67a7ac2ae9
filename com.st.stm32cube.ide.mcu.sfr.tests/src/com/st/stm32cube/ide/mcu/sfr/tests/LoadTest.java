/*
 * Each test creates a uniquely named workspace project, writes its MCU settings, selects it
 * through Support.load and checks which trees hang under the model's invisible root. The core tree
 * comes first, then the device file, then the custom file. Other tests cover a device file found
 * by svd_name in the product folders, a path given as a file URL, a missing file, a project
 * without an MCU, the refresh command and propertiesChanged. The model is a singleton, so each
 * test reads whatever the last selection or reload left in it.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static com.st.stm32cube.ide.mcu.sfr.tests.Support.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.sfr.model.ISfrRegisterModelListener;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfr.model.SfrTreeNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

/** A project's SVD files, loaded on selection and on refresh. */
class LoadTest
{
  @Test
  void loadsCoreDeviceAndCustomFiles() throws Exception
  {
    // db1/dev.svd holds device DEV and db2/dev.svd holds DEV-B, so the expected order core,
    // device, custom shows that the custom file is read last.
    SfrTreeNode root = load(project("load3", "MCU", "cortex-m4", null, data("db1/dev.svd"), data("db2/dev.svd")));
    assertEquals(List.of("CM4", "DEV", "DEV-B"), names(root.getChildren()));
    assertEquals(0x40000004L, ((SfrRegister) child(root, "DEV", "TIM1", "CR")).getAddress().longValue());
  }

  @Test
  void takesTheDeviceFileFromTheFirstProductDbFolderThatHasIt() throws Exception
  {
    // No file path is set, so dev.svd is looked up in the folders that Support puts into the
    // product folders property, db1 before db2. The result DEV (db1's device) shows that the first
    // folder holding the file wins.
    SfrTreeNode root = load(project("loadDb", "MCU", "cortex-m0", "dev.svd", null, null));
    assertEquals(List.of("CM0", "DEV"), names(root.getChildren()));
  }

  @Test
  void readsSvdFilePathGivenAsUrl() throws Exception
  {
    // The path is a file: URI rather than a plain path, and it still resolves to db2's DEV-B.
    String url = new File(data("db2/dev.svd")).toURI().toString();
    assertEquals(List.of("CM4", "DEV-B"), names(load(project("loadUrl", "MCU", "cortex-m4", null, url, null)).getChildren()));
  }

  @Test
  void logsAMissingDeviceFileAndKeepsTheCore() throws Exception
  {
    // Neither the name nor the path resolves, so only the core tree is left, and an error naming
    // the project is logged.
    SfrTreeNode root = load(project("loadMissing", "MCU", "cortex-m4", "none.svd", "/no/such.svd", null));
    assertEquals(List.of("CM4"), names(root.getChildren()));
    assertTrue(logged("No valid SVD data file found for project: loadMissing"));
  }

  @Test
  void givesAnEmptyTreeWithoutMcu() throws Exception
  {
    // An MCU project is loaded first so the tree has children; the empty result for the next
    // project then shows that the tree was cleared, not just left as it was.
    load(project("loadMcu", "MCU", "cortex-m4", "dev.svd", null, null));
    assertFalse(load(project("loadNoMcu", null, "cortex-m4", "dev.svd", null, null)).hasChildren());
  }

  @Test
  void refreshCommandRereadsTheEditedFile() throws Exception
  {
    Path file = Files.createTempFile("sfr", ".svd");
    // The file is rewritten after loading, so NEW can only appear if the command reads it again.
    Files.writeString(file, "<device schemaVersion='1.0'><name>OLD</name></device>");
    load(project("refresh", "MCU", "cortex-m4", null, file.toString(), null));
    Files.writeString(file, "<device schemaVersion='1.0'><name>NEW</name></device>");
    // A one-element array lets the lambda increment a counter that the test then reads.
    int[] calls = { 0 };
    ISfrRegisterModelListener listener = () -> calls[0]++;
    SfrRegisterModel.getInstance().addEventListener(listener);
    // The assertions right after expect the reload to be done when executeCommand returns, with
    // exactly one listener event.
    PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.st.stm32cube.ide.mcu.sfr.refresh", null);
    // Removed before the checks so this listener does not count events from later tests on the
    // singleton model.
    SfrRegisterModel.getInstance().removeEventListener(listener);
    assertEquals(List.of("CM4", "NEW"), names(SfrRegisterModel.getInstance().getInvisibleRoot().getChildren()));
    assertEquals(1, calls[0]);
  }

  @Test
  void propertiesChangedReloadsOnlyTheCurrentProject() throws Exception
  {
    // A project with no settings, used only as a non-current argument.
    IProject other = project("propsOther", null, null, null, null, null);
    IProject project = project("props", "MCU", "cortex-m4", null, data("db1/dev.svd"), null);
    load(project);
    // The preference changes after loading, so the tree still shows DEV until propertiesChanged
    // runs for this project.
    put(project, "com.st.stm32cube.ide.mcu.sfr", "svd_file_path", data("db2/dev.svd"));
    SfrRegisterModel model = SfrRegisterModel.getInstance();
    // Another project's change leaves the current tree untouched.
    model.propertiesChanged(other);
    assertEquals(List.of("CM4", "DEV"), names(model.getInvisibleRoot().getChildren()));
    model.propertiesChanged(project);
    assertEquals(List.of("CM4", "DEV-B"), names(model.getInvisibleRoot().getChildren()));
  }
}
