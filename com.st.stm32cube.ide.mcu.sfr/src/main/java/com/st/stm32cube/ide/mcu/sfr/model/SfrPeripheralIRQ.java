/*
 * Interrupt node that keeps its own name and value fields and overrides the getters and setters to
 * use them, plus a peripheral string; it is created with an empty description and a null model.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrPeripheralIRQ extends SfrTreeNode
{
  private String name;
  private SfrHexOrDecimal value = SfrHexOrDecimal.NO_VALUE;
  private String peripheral;

  public SfrPeripheralIRQ(final String peripheral, final String name, SfrHexOrDecimal value)
  {
    super(name, "", null); //$NON-NLS-1$
    this.peripheral = peripheral;
    this.name = name;
    this.value = value;
  }

  public String getPeripheral()
  {
    return peripheral;
  }

  public void setPeripheral(String peripheral)
  {
    this.peripheral = peripheral;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public SfrHexOrDecimal getValue() {
    return value;
  }
  
  @Override
  public void setValue(SfrHexOrDecimal value) {
    this.value = value;
  }
}
