/*
 * A bit field node that stores its position (lsb, msb, size), access and write/read attributes,
 * and derives its current and reset values by masking its parent's values. getValue and
 * getResetValue both go through extractBits. That method needs a defined lsb and an msb that is
 * either stored or derived from lsb plus size. For the reset-value fallback, the parent must be an
 * SfrRegister.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

/**
 * Represents a SFR bit field
 */
public class SfrBitField extends SfrTreeNode
{
  /**
   * @return the msb
   */
  public SfrHexOrDecimal getMsb()
  {
    // A missing msb is taken as lsb + size, the bit just past the field: lsb 4 and size 4 give 8.
    if(!this.msb.isDefined() && this.lsb.isDefined() && this.size.isDefined())
    {
      return SfrHexOrDecimal.fromLong(this.lsb.longValue() + this.size.longValue());
    }
    return this.msb;
  }


  private SfrHexOrDecimal lsb			= SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal msb			= SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal size			= SfrHexOrDecimal.NO_VALUE;

  private String accessPermission; // allowed values: RW, RO, WO, RW1 and W1

  private SfrHexOrDecimal resetValue;
  private String modifiedWriteValues;

  private String writeConstraint;

  private String readAction;
  
  
  public String getModifiedWriteValues() {
    return modifiedWriteValues;
  }

  public void setModifiedWriteValues(String modifiedWriteValues) {
    this.modifiedWriteValues = modifiedWriteValues;
  }
  
  
  public SfrHexOrDecimal getResetValue() {
    if (this.resetValue!=null && this.resetValue.isDefined() == true) {
      return resetValue;
    }
    else {
      // No reset value defined here: take the bits from the parent register's reset value
      SfrTreeNode parent = getParent();
      // The cast requires the parent to be an SfrRegister; without a parent the result is
      // NO_VALUE.
      if (parent!=null)
        return extractBits(((SfrRegister)parent).getResetValue());
      else
        return SfrHexOrDecimal.NO_VALUE;
    }
  }
  
  @Override
  public SfrHexOrDecimal getValue()
  {
    SfrTreeNode parent = this.getParent();
    if(parent!=null)
    {
      return extractBits(parent.getValue());
    }
    else
    {
      return SfrHexOrDecimal.NO_VALUE;
    }
  }

  public SfrBitField(final String name, final String description, 
                     final SfrHexOrDecimal lsb, 
                     final SfrHexOrDecimal size, 
                     String accessPermission, 
                     final SfrHexOrDecimal resetValue, 
                     final SfrHexOrDecimal msb)
  {
    super(name, description, null);
    this.lsb = lsb;
    this.resetValue = resetValue;
    this.msb = msb;
    
    // Only RO, RW and WO are kept; W1, RW1, null or other text becomes RW, whereas
    // setAccessPermission stores anything.
    if(accessPermission != null && (accessPermission.equals(SfrRegister.ACCESS_PERM_RO) || accessPermission.equals(SfrRegister.ACCESS_PERM_RW) || accessPermission.equals(SfrRegister.ACCESS_PERM_WO)))
    {
      this.accessPermission = accessPermission;
    } else {
      this.accessPermission = SfrRegister.ACCESS_PERM_RW;
    }
    if(size == null || !size.isDefined() && this.msb.isDefined())
    {
      // A missing size is counted inclusively, e.g. msb 7 and lsb 4 give 4; lsb must then hold
      // a number or unboxing throws.
      this.size = SfrHexOrDecimal.fromLong(this.msb.longValue() - this.lsb.longValue() + 1);
    } else {
      this.size = size;
    }
  }

  public SfrBitField(final String name, final String description, final SfrRegisterModel model)
  {
    super(name, description, model);
  }

  public SfrHexOrDecimal getLsb()
  {
    return lsb;
  }

  public void setLsb(SfrHexOrDecimal lsb)
  {
    this.lsb = lsb;
  }

  public SfrHexOrDecimal getSize()
  {
    return size;
  }

  public void setSize(SfrHexOrDecimal size)
  {
    this.size = size;
  }

  public String getAccessPermission()
  {
    return accessPermission;
  }

  public void setAccessPermission(String accessPermission)
  {
    this.accessPermission = accessPermission;
  }

  public void setWriteConstraint(String writeConstraint) {
    this.writeConstraint = writeConstraint;
  }
  
  public String getWriteConstraint() {
    return writeConstraint;
  }
  
  
  public void setReadAction(String readAction) {
    this.readAction = readAction;
  }
  
  public String getReadAction() {
    return readAction;
  }
  
  
  public String getRangeString()
  {
    return "[" + getLsb().intValue() + ":" + getSize().intValue() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
  
  public SfrBitField getCopy() {
    // msb is not copied, so the copy's getMsb derives from lsb and size; the shared SfrHexOrDecimal
    // values are immutable.
    SfrBitField copy = new SfrBitField(getName(), getDescription(), getModel());
    copy.resetValue = this.resetValue;
    copy.setAccessPermission(getAccessPermission());
    copy.setLsb(getLsb());
    copy.setModifiedWriteValues(getModifiedWriteValues());
    copy.setReadAction(getReadAction());
    copy.setSize(getSize());
    copy.setWriteConstraint(getWriteConstraint());
    return copy;
  }
  
  
  private SfrHexOrDecimal extractBits(final SfrHexOrDecimal value) {
    if(value == null)
    {
      return SfrHexOrDecimal.NO_VALUE;
    }
    
    if( !value.isDefined() )
    {
      return value;
    }
    else {

      final SfrHexOrDecimal msb = getMsb();
      final SfrHexOrDecimal lsb = getLsb();
      if(msb.isDefined() && lsb.isDefined())
      {
        // A stored msb is the field's last bit; one derived from lsb + size is the bit past it.
        final int endBitPos = this.msb.isDefined() ? msb.intValue() + 1 : msb.intValue();
        final int startBitPos = lsb.intValue();
        // 0xFFFFFFFF is the int -1, widened to a long with all 64 bits set.
        long mask = 0xFFFFFFFF;

        Long v = value.longValue();

        // Keeps bits startBitPos through endBitPos - 1: lsb 4 and msb 7 (or size 4) give mask 0xF0,
        // so value 0xAB yields (0xAB & 0xF0) >> 4 = 0xA.
        mask = ~(mask << endBitPos) & ((mask << startBitPos));

        long bits = (v & mask) >> startBitPos;

        return SfrHexOrDecimal.fromLong(bits);
      }
      else
      {
        return SfrHexOrDecimal.NO_VALUE;
      }
    }
  }

}
