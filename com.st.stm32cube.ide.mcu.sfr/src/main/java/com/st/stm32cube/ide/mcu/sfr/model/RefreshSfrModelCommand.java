/*
 * Eclipse command handler whose only action is refreshing the shared SfrRegisterModel instance; it
 * returns null because it produces no result.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RefreshSfrModelCommand extends AbstractHandler
{

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    SfrRegisterModel.getInstance().refresh();
    return null;
  }

}
