/*
 * Stand-in for the host IDE's logger plug-in: writes to the platform log under the given plug-in id.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin
{
  public static void logException(String pluginId, Throwable e, String message)
  {
    log(new Status(IStatus.ERROR, pluginId, message, e));
  }

  public static void logErrorMessage(String pluginId, String message)
  {
    log(new Status(IStatus.ERROR, pluginId, message));
  }

  public static void logInfoMessage(String pluginId, String message)
  {
    log(new Status(IStatus.INFO, pluginId, message));
  }

  private static void log(IStatus status)
  {
    Platform.getLog(MCULoggerPlugin.class).log(status);
  }
}
