/*
 * Callback with no arguments, so implementers must re-read any model state they need.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public interface ISfrRegisterModelListener
{
  public void svdModelChanged();
}
