/*
 * One addressBlock of a CMSIS-SVD peripheral, kept as the text of its offset, size and usage.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrPeripheralAddressBlock
{
  private final String offset;
  private final String size;
  private final String usage;

  public SfrPeripheralAddressBlock(final String offset, final String size, final String usage)
  {
    this.offset = offset;
    this.size = size;
    this.usage = usage;
  }
}
