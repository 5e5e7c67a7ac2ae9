/*
 * Tree node carrying only a name and description, created with a null model.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrPeriphGroup extends SfrTreeNode
{
  public SfrPeriphGroup(String name, String description)
  {
    super(name, description, null);
  }

}
