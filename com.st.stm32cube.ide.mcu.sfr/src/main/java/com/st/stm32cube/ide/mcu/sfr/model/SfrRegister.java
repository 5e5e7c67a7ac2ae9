/*
 * Register node with address, offset, size, access permission, access types, reset value and the
 * dim, display, write and read attributes; its children are SfrBitField nodes, which read their
 * values from it. The full constructor fills defaults for size, access permission and access
 * types. The three-argument constructor leaves these unset, and the setters store values without
 * checks. getCopy rebuilds a register through the setters, sets offset and access types directly
 * and copies each bit field.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrRegister extends SfrTreeNode
{
  /**
   * Short access codes shared with SfrBitField and CMSISUtil; W1 and RW1 are declared further
   * down.
   */
  public static final String ACCESS_PERM_RO = "RO";
  public static final String ACCESS_PERM_WO = "WO";
  public static final String ACCESS_PERM_RW = "RW";
  /**
   * Access types are byte counts written as digit strings, matching the size / 8 derivation in the
   * constructor.
   */
  public static final String ACCESS_TYPE_BYTE = "1";
  public static final String ACCESS_TYPE_HALF_WORD = "2";
  public static final String ACCESS_TYPE_WORD = "4";
  public static final String ACCESS_TYPE_DOUBLE_WORD = "8";
  /**
   * address, offset and the later addressOffset are three separate fields; the full constructor
   * sets address and offset, while addressOffset only has a setter.
   */
  private SfrHexOrDecimal address          = SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal offset          = SfrHexOrDecimal.NO_VALUE;
  private SfrHexOrDecimal size             = SfrHexOrDecimal.NO_VALUE;
  private String accessPermission;
  private String accessTypes;
  private SfrHexOrDecimal resetValue = SfrHexOrDecimal.NO_VALUE;
  
  public SfrHexOrDecimal getAddress()
  {
    return address;
  }

  public void setAddress(SfrHexOrDecimal address)
  {
    this.address = address;
  }

  public SfrHexOrDecimal getSize()
  {
    return size;
  }

  public String getAccessPermission()
  {
    return accessPermission;
  }

  public String getAccessTypes()
  {
    return accessTypes;
  }

  public SfrHexOrDecimal getResetValue()
  {
    return resetValue;
  }

  public void setResetValue(SfrHexOrDecimal resetValue)
  {
    this.resetValue = resetValue;
  }
  
  public SfrHexOrDecimal getOffset()
  {
    return offset;
  }

  public SfrRegister(final String name, final String description, 
                     final SfrHexOrDecimal address, 
                     final SfrHexOrDecimal size, final String accessPermission, final String accessTypes,
                     final SfrHexOrDecimal resetValue, final SfrHexOrDecimal offset,
                     final SfrHexOrDecimal deviceRegisterSize,
                     final SfrRegisterModel model)
  {
    super(name, description, model);
    this.address = address;
    // A missing or NO_VALUE size is replaced by the device register size, else by 32.
    if(size != null && size.isDefined())
    {
      this.size = size;
    }
    else if(deviceRegisterSize!=null && deviceRegisterSize.isDefined())
    {
      this.size = deviceRegisterSize; // Use device register size if available 
    }
    else
    {
      this.size = SfrHexOrDecimal.fromLong(32L); // Default size is word only if device register size is not available
    }
    // Only RO, RW and WO survive; W1, RW1, null or other text becomes RW, whereas
    // setAccessPermission stores anything.
    if(accessPermission != null && (accessPermission.equals(SfrRegister.ACCESS_PERM_RO) || accessPermission.equals(SfrRegister.ACCESS_PERM_RW) || accessPermission.equals(SfrRegister.ACCESS_PERM_WO)))
    {
      this.accessPermission = accessPermission;
    } else {
      this.accessPermission = SfrRegister.ACCESS_PERM_RW;
    }
    // Accepts comma-separated digits from 1, 2, 4 and 8 with optional spaces, such as "1, 4";
    // otherwise the value is derived from size.
    if ( accessTypes!=null && validAccessTypesExpr(accessTypes) ) {
      this.accessTypes = accessTypes;
    }
    else {
      try {
        // Integer division of bits by 8: size 32 gives "4" and size 16 gives "2". If size has no
        // number, intValue returns null and unboxing it throws, so the catch falls back to "4".
        this.accessTypes="" + (this.size.intValue()/8); //$NON-NLS-1$
      } catch (Exception e) {
        this.accessTypes=SfrRegister.ACCESS_TYPE_WORD;
      }
    }
    // Stored as passed, so null may replace the NO_VALUE defaults.
    this.resetValue=resetValue;
    this.offset=offset;
  }
 
  /**
   * Leaves size, address, offset and reset value at NO_VALUE, and access permission and access
   * types at null.
   */
  public SfrRegister(final String name, final String description, final SfrRegisterModel model)
  {
    super(name, description, model);
  }

  public void setAccessPermission(final String accessPermission) {
    this.accessPermission=accessPermission;
  }
  
  private boolean validAccessTypesExpr(final String expr) {
    return expr.matches("(\\s)*[1248](\\s)*(,(\\s)*[1248](\\s)*)*");
  }

  public void setSize(final SfrHexOrDecimal size)
  {
    this.size = size;
  }
  
  private SfrHexOrDecimal addressOffset = SfrHexOrDecimal.NO_VALUE;

  public void setAddressOffset(final SfrHexOrDecimal addressOffset)
  {
    this.addressOffset = addressOffset;
  }

  public SfrHexOrDecimal getAddressOffset()
  {
    return this.addressOffset;
  }

  private SfrHexOrDecimal dim = SfrHexOrDecimal.NO_VALUE;

  public void setDim(final SfrHexOrDecimal dim)
  {
    this.dim = dim;
  }

  public SfrHexOrDecimal getDim()
  {
    return this.dim;
  }

  private SfrHexOrDecimal dimIncrement = SfrHexOrDecimal.NO_VALUE;

  public void setDimIncrement(final SfrHexOrDecimal dimIncrement)
  {
    this.dimIncrement = dimIncrement;
  }

  public SfrHexOrDecimal getDimIncrement()
  {
    return this.dimIncrement;
  }

  private String dimIndex;

  public void setDimIndex(final String dimIndex)
  {
    this.dimIndex = dimIndex;
  }

  public String getDimIndex()
  {
    return this.dimIndex;
  }

  private String displayName;

  public String getDisplayName()
  {
    return this.displayName;
  }

  public void setDisplayName(final String displayName)
  {
    this.displayName = displayName;
  }

  private String alternateGroup;
  public void setAlternateGroup(final String alternateGroup) {
    this.alternateGroup=alternateGroup;
  }
  public String getAlternateGroup() {
    return this.alternateGroup;
  }
  
  private String modWriteValues; 
  public void setModWriteValues(String modWriteValues) {
    this.modWriteValues=modWriteValues;
  }
  
  public String getModWriteValues() {
    return modWriteValues;
  }
  
  
  /**
   * WriteConstraints
   */
  private String writeConstraints;
  
  public void setWriteConstraints(String writeConstraints) {
    this.writeConstraints=writeConstraints;
  }

  public String getWriteConstraints() {
    return writeConstraints;
  }
  
  
  /**
   * ReadAction management
   */
  private String readAction;
  
  public void setReadAction(String readAction) {
    this.readAction=readAction;
  }
  
  public String getReadAction() {
    return this.readAction;
  }
  
  /**
   * readAction API
   */
  private Boolean readActionFlag;
  
  public void setReadActionFlag(Boolean flag) {
    readActionFlag= flag;
  }
  
  public Boolean getReadActionFlag() {
    return readActionFlag;
  }
  
  
  
  /**
   * ResetMask
   */
  private String resetMask;
  
  public void setResetMask(String resetMask) {
    this.resetMask = resetMask;
  }
  
  public String getResetMask() {
    return this.resetMask;
  }
  
  /**
   * The full constructor's permission check rejects these, so they reach a register only through
   * setAccessPermission.
   */
  public static final String ACCESS_PERM_W1 = "W1";
  public static final String ACCESS_PERM_RW1 = "RW1";
  
  
  public SfrRegister getCopy() {
    // The copy starts from the three-argument constructor and takes each attribute through its
    // setter; offset and accessTypes have no setter and are assigned directly. Access permission
    // is copied unfiltered, so W1 or RW1 survive.
    SfrRegister copy = new SfrRegister(getName(), getDescription(), getModel());
    copy.offset = getOffset();
    copy.accessTypes = getAccessTypes();
    
    copy.setAddressOffset(getAddressOffset());
    copy.setAlternateGroup(getAlternateGroup());
    copy.setDim(getDim());
    copy.setDimIncrement(getDimIncrement());
    copy.setDimIndex(getDimIndex());
    copy.setDisplayName(getDisplayName());
    
    copy.setModWriteValues(getModWriteValues());
    copy.setReadAction(getReadAction());
    copy.setReadActionFlag(getReadActionFlag());
    copy.setResetMask(getResetMask());
    copy.setResetValue(getResetValue());
    copy.setSize(getSize());
    copy.setWriteConstraints(getWriteConstraints());
    copy.setAddress(getAddress());
    copy.setAccessPermission(getAccessPermission());
    
    // Every child must be an SfrBitField; each bit field copy leaves msb unset and derives it from
    // lsb and size.
    for(final SfrTreeNode child : getChildren()) {
      copy.addChild(((SfrBitField)child).getCopy());
    }
    
    return copy;
  }
}
