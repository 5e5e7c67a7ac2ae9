/*
 * Unit checks of the text parser in SfrHexOrDecimal and of the CMSISUtil validators and
 * access-name mapping, run without loading any project.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.sfr.model.CMSISUtil;
import com.st.stm32cube.ide.mcu.sfr.model.SfrHexOrDecimal;

import org.junit.jupiter.api.Test;

/** Number and attribute helpers. */
class HelpersTest
{
  @Test
  void parsesHexAndDecimalText()
  {
    // An uppercase 0X prefix is accepted, and hexString prints the value back in lowercase.
    SfrHexOrDecimal hex = SfrHexOrDecimal.fromString("0X1F");
    assertEquals(31L, hex.longValue());
    assertEquals("0x1f", hex.hexString());
    assertEquals("31", hex.decString());
    assertEquals("11111", hex.binString());
    // Spaces around a decimal number are accepted, but a space before a hex prefix, an empty
    // string or a bare prefix all give NO_VALUE.
    assertEquals(10L, SfrHexOrDecimal.fromString(" 10 ").longValue());
    assertEquals(SfrHexOrDecimal.NO_VALUE, SfrHexOrDecimal.fromString(" 0x10"));
    assertEquals(SfrHexOrDecimal.NO_VALUE, SfrHexOrDecimal.fromString(""));
    assertEquals(SfrHexOrDecimal.NO_VALUE, SfrHexOrDecimal.fromString("0x"));
    assertNull(SfrHexOrDecimal.NO_VALUE.hexString());
  }

  @Test
  void checksBitRangesAndAccess()
  {
    assertTrue(CMSISUtil.validBitRangeFormat("[7:4]"));
    assertFalse(CMSISUtil.validBitRangeFormat("[7:]"));
    assertFalse(CMSISUtil.validBitRangeFormat("[7:x]"));
    assertFalse(CMSISUtil.validBitRangeFormat(""));
    // The lsb may be written in hex with a leading space while the msb is decimal.
    assertTrue(CMSISUtil.validLsbAndMsb(" 0x4", "7"));
    assertFalse(CMSISUtil.validBitOffsetAndWidth("4", "w"));
    // The mapping ignores case ("READ-ONLY", "Write-Only"), and the writeOnce forms map to W1 and
    // RW1.
    assertEquals("RO", CMSISUtil.getModelAccessPermission("READ-ONLY"));
    assertEquals("WO", CMSISUtil.getModelAccessPermission("Write-Only"));
    assertEquals("RW", CMSISUtil.getModelAccessPermission("read-write"));
    assertEquals("W1", CMSISUtil.getModelAccessPermission("writeOnce"));
    assertEquals("RW1", CMSISUtil.getModelAccessPermission("read-writeOnce"));
    // A bare "read" is not an accepted access string.
    assertFalse(CMSISUtil.validAccessPermission("read"));
  }
}
