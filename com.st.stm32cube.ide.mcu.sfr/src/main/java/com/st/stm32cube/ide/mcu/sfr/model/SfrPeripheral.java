/*
 * Peripheral node with an address range, address blocks, interrupts and default register
 * attributes; its children are SfrRegister nodes. getCopy builds a new peripheral from the stored
 * fields. It then copies each register child through SfrRegister.getCopy, which in turn copies
 * that register's bit fields.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import java.util.List;

public class SfrPeripheral extends SfrTreeNode implements Cloneable
{
  private SfrHexOrDecimal baseAddress = SfrHexOrDecimal.NO_VALUE;
  /**
   * Has no setter, so only the five-argument constructor and getCopy set it; the two-argument
   * constructor leaves it NO_VALUE.
   */
  private SfrHexOrDecimal endAddress = SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal size = SfrHexOrDecimal.NO_VALUE;
  private List<SfrPeripheralAddressBlock> blockList;
  private List<SfrPeripheralIRQ> irqList;
  private String version;
  private String disableCondition;
  private String access;
  private SfrHexOrDecimal resetValue = SfrHexOrDecimal.NO_VALUE;
  private String resetMask;

  /**
   * Arguments are stored as given, so null may replace the NO_VALUE defaults.
   */
  public SfrPeripheral(final String name, final String description, final SfrHexOrDecimal baseAddress, final SfrHexOrDecimal endAddress, final SfrHexOrDecimal size)
  {
    super(name, description, null);
    this.baseAddress = baseAddress;
    this.endAddress = endAddress;
    this.size = size;
  }

  public SfrPeripheral(final String name, final String description)
  {
    super(name, description, null);
  }

  public SfrHexOrDecimal getSize()
  {
    return size;
  }

  public void setSize(SfrHexOrDecimal size)
  {
    this.size = size;
  }

  public SfrHexOrDecimal getBaseAddress()
  {
    return baseAddress;
  }

  public SfrHexOrDecimal getEndAddress()
  {
    return endAddress;
  }

  public void setBaseAddress(SfrHexOrDecimal baseAddr)
  {
    baseAddress = baseAddr;
  }

  /**
   * Stores the caller's list reference without copying, so later changes to that list show through
   * here.
   */
  public void setAddressBlockList(List<SfrPeripheralAddressBlock> blockList)
  {
    this.blockList = blockList;
  }

  public List<SfrPeripheralAddressBlock> getAddressBlockList()
  {
    return this.blockList;
  }

  public List<SfrPeripheralIRQ> getIrqList()
  {
    return irqList;
  }

  public void setIrqList(List<SfrPeripheralIRQ> irqList)
  {
    this.irqList = irqList;
  }

  public void setVersion(final String version)
  {
    this.version = version;
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setDisableCondition(String disableCondition)
  {
    this.disableCondition = disableCondition;
  }
  
  public String getDisableCondition() {
    return this.disableCondition;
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
  
  public SfrPeripheral getCopy() {
    SfrPeripheral copy = new SfrPeripheral(getName(), getDescription());
    copy.setAccess(getAccess());
    // The address-block and IRQ lists are passed by reference, so the copy and the original share
    // the same list objects.
    copy.setAddressBlockList(getAddressBlockList());
    copy.setIrqList(getIrqList());
    copy.setBaseAddress(getBaseAddress());
    copy.endAddress = getEndAddress();
    copy.setDisableCondition(getDisableCondition());
    copy.setResetMask(getResetMask());
    copy.setResetValue(getResetValue());
    copy.setSize(getSize());
    copy.setVersion(getVersion());
    
    // Every child must be an SfrRegister or the cast throws ClassCastException; registers are
    // copied, not shared.
    for(final SfrTreeNode child : getChildren()) {
      copy.addChild(((SfrRegister)child).getCopy());
    }
    
    return copy;
  }
}
