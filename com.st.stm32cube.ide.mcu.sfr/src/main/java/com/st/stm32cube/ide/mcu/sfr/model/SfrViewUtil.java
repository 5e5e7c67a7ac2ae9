/*
 * Address arithmetic shared by the model's parsers.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

public class SfrViewUtil
{
  /**
   * Base plus offset, e.g. 0x40021000 and 0x18 give 0x40021018; NO_VALUE when either has no number.
   */
  public static SfrHexOrDecimal getAbsoluteAddress(final SfrHexOrDecimal base, final SfrHexOrDecimal offset)
  {
    if (base == null || offset == null || !offset.isDefined())
    {
      return SfrHexOrDecimal.NO_VALUE;
    }
    return getAbsoluteAddress(base, offset.longValue());
  }

  public static SfrHexOrDecimal getAbsoluteAddress(final SfrHexOrDecimal base, final long offset)
  {
    if (base == null || !base.isDefined())
    {
      return SfrHexOrDecimal.NO_VALUE;
    }
    return SfrHexOrDecimal.fromLong(base.longValue() + offset);
  }
}
