/*
 * Device-level node holding version, register size and default attributes (address unit bits,
 * width, size, access, reset value and mask); every accessor stores or returns the value as given,
 * with no checks.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrDevice extends SfrTreeNode
{
  private String version;
  /**
   * Set only by the four-argument constructor; there is no setter, and the two-argument
   * constructor leaves it NO_VALUE.
   */
  private SfrHexOrDecimal registerSize = SfrHexOrDecimal.NO_VALUE;

  /**
   * Kept as raw text, unlike width and size, which are parsed numbers.
   */
  private String addressUnitBits;
  private SfrHexOrDecimal width = SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal size = SfrHexOrDecimal.NO_VALUE;
  private String access;
  /**
   * resetValue is parsed while resetMask stays text; unset numeric fields stay NO_VALUE and unset
   * strings stay null.
   */
  private SfrHexOrDecimal resetValue = SfrHexOrDecimal.NO_VALUE;
  private String resetMask;
  
  public SfrDevice(String name, String description)
  {
    // Passes a null model to SfrTreeNode, as both constructors do.
    super(name, description, null);
  }

  public SfrDevice(final String name, final String description, final String version, final SfrHexOrDecimal registerSize)
  {
    super(name, description, null);
    this.version = version;
    this.registerSize = registerSize;
  }

  public SfrHexOrDecimal getRegisterSize() {
    return registerSize;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(final String version)
  {
    this.version = version;
  }

  public void setAddrUnitBits(final String addressUnitBits) {
    this.addressUnitBits = addressUnitBits;
  }
  
  public String getAddrUnitBits() {
    return this.addressUnitBits;
  }
  
  public void setWidth(SfrHexOrDecimal width) {
    this.width = width;
  }
  
  public SfrHexOrDecimal getWidth() {
    return this.width;
  }
  
  public void setSize(SfrHexOrDecimal size) {
    this.size = size;
  }
  
  public SfrHexOrDecimal getSize() {
    return this.size;
  }
  
  public void setAccess(String access) {
    this.access = access;
  }
  
  public String getAccess() {
    return this.access;
  }
  
  public void setResetValue(SfrHexOrDecimal resetValue) {
    this.resetValue = resetValue;
  }
  
  public SfrHexOrDecimal getResetValue() {
    return this.resetValue;
  }
  
  public void setResetMask(String resetMask) {
    this.resetMask = resetMask;
  }
  
  public String getResetMask() {
    return this.resetMask;
  }
}
