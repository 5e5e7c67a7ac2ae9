/*
 * Immutable wrapper for an optional Long plus a flag. NO_VALUE and DISABLE_CONDITION_VALUE both
 * hold no number and differ only in the flag, and equals and hashCode take that flag into account.
 * fromString and fromLong return the NO_VALUE singleton for null or unparsable input.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrHexOrDecimal
{
  public static final SfrHexOrDecimal NO_VALUE = new SfrHexOrDecimal(null, false);
  public static final SfrHexOrDecimal DISABLE_CONDITION_VALUE = new SfrHexOrDecimal(null, true);

  private final Long fValue;
  private final boolean fIsDisableCondition;

  /**
   * For example, "0x10" gives 16 and "abc" gives NO_VALUE.
   */
  public static SfrHexOrDecimal fromString(String val) {
    Long l=CMSISUtil.parseHexOrDecimal(val);
    return fromLong(l);
  }

  public static SfrHexOrDecimal fromLong(final Long val) {
    if(val!=null)
      return new SfrHexOrDecimal(val, false);
    else
      return NO_VALUE;
  }

  private SfrHexOrDecimal(Long val, boolean isDisableCondition) {

    fValue=val;
    fIsDisableCondition=isDisableCondition;
  }

  public String hexString()
  {
    // Negative numbers print in 64-bit two's complement and lower case: -1 gives
    // "0xffffffffffffffff". With no number the result is null, and toString returns the same.
    if(fValue!= null)
      return "0x" + Long.toHexString(fValue); //$NON-NLS-1$
    else
      return null;
  }

  public String decString()
  {
    if(fValue != null)
      return Long.toString(fValue);
    else
      return null;
  }

  public String binString()
  {
    if(fValue != null)
      return Long.toBinaryString(fValue);
    else
      return null;
  }

  public Integer intValue()
  {
    // Keeps only the low 32 bits: 0x100000001 gives 1.
    if(fValue != null)
      return fValue.intValue();
    else
      return null;
  }
  
  public Long longValue()
  {
    return fValue;
  }
  
  public boolean isDefined()
  {
    return (fValue!=null);
  }

  @Override
  public String toString()
  {
    return hexString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (fIsDisableCondition ? 1231 : 1237);
    result = prime * result + ((fValue == null) ? 0 : fValue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    SfrHexOrDecimal other = (SfrHexOrDecimal) obj;
    if (fIsDisableCondition != other.fIsDisableCondition) return false;
    if (fValue == null) {
      if (other.fValue != null) return false;
    } else if (!fValue.equals(other.fValue)) return false;
    return true;
  }
}
