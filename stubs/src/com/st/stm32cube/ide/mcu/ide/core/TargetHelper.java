/*
 * Stand-in for the host IDE's target helper: reads a project's MCU, CPU core and device SVD name
 * from the project's own settings, project-scope preference node com.st.stm32cube.ide.mcu.ide.core
 * (keys mcu, cpu_core, svd_name), as the IDE keeps them in the project's .settings folder.
 */
package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.core.Core;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class TargetHelper
{
  public static final String NODE = "com.st.stm32cube.ide.mcu.ide.core"; //$NON-NLS-1$

  /**
   * @throws CoreException when the project names no MCU
   */
  public static String getMcu(IProject project) throws CoreException
  {
    String mcu = settings(project).get("mcu", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if (mcu.isBlank())
    {
      throw new CoreException(Status.error("No MCU set for project " + project.getName())); //$NON-NLS-1$
    }
    return mcu;
  }

  /**
   * The project's core, empty when the project names no CPU core.
   */
  public static Optional<Core> getCore(IProject project) throws CoreException
  {
    IEclipsePreferences node = settings(project);
    String cpuCore = node.get("cpu_core", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if (cpuCore.isBlank())
    {
      return Optional.empty();
    }
    return Optional.of(new Core(cpuCore, node.get("svd_name", null))); //$NON-NLS-1$
  }

  private static IEclipsePreferences settings(IProject project) throws CoreException
  {
    if (project == null || !project.isOpen())
    {
      throw new CoreException(Status.error("No open project")); //$NON-NLS-1$
    }
    return new ProjectScope(project).getNode(NODE);
  }
}
