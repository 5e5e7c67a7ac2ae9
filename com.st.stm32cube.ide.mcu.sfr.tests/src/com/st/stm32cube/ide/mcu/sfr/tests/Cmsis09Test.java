/*
 * Loads a CMSIS 0.9 description through a project's SVD file path and checks the UART peripheral
 * under device OLD and group G. It checks the peripheral's registers and bit fields: sizes, reset
 * values, access taken from the fields, and field values cut from a register value. It then checks
 * that a copy of the peripheral keeps its end address, register offsets, access types and each
 * field's own reset value.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static com.st.stm32cube.ide.mcu.sfr.tests.Support.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stm32cube.ide.mcu.sfr.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfr.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfr.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfr.model.SfrTreeNode;

import org.junit.jupiter.api.Test;

/** CMSIS 0.9 files, on data/v09.xml, and copies of their nodes. */
class Cmsis09Test
{
  @Test
  void readsGroupsRegistersAndBitFields() throws Exception
  {
    // The project names only an MCU, a core and svd_file_path, so the file is found by path rather
    // than by name in the product folders.
    SfrTreeNode uart = child(load(project("v09", "MCU", "cortex-m4", null, data("v09.xml"), null)), "OLD", "G", "UART");
    assertEquals(0x40010000L, ((SfrPeripheral) uart).getBaseAddress().longValue());

    SfrRegister sr = (SfrRegister) child(uart, "SR");
    assertEquals(16L, sr.getSize().longValue(), "register_size");
    assertEquals("RO", sr.getAccessPermission(), "all bit fields read-only");
    SfrBitField b = (SfrBitField) child(sr, "B");
    assertEquals(4L, b.getSize().longValue());
    assertEquals(0xFL, b.getResetValue().longValue());
    assertEquals(2L, ((SfrBitField) child(sr, "C")).getResetValue().longValue(), "its own");
    // With 0xA7 set on the 16-bit register, the 4-bit field B reads 0xA, which is bits 7:4 of
    // 0xA7.
    sr.setValue(SfrHexOrDecimal.fromLong(0xA7L));
    assertEquals(0xAL, b.getValue().longValue());
    assertEquals(3L, child(sr, "C").getValue().longValue());

    SfrRegister dr = (SfrRegister) child(uart, "DR");
    assertEquals(8L, dr.getSize().longValue());
    assertEquals("WO", dr.getAccessPermission(), "no bit fields");

    SfrPeripheral copy = ((SfrPeripheral) uart).getCopy();
    // The end address is 0x3FF above the base 0x40010000.
    assertEquals(0x400103FFL, copy.getEndAddress().longValue());
    SfrRegister drCopy = (SfrRegister) child(copy, "DR");
    assertEquals(4L, drCopy.getOffset().longValue());
    assertEquals("1", drCopy.getAccessTypes());
    assertEquals(2L, ((SfrBitField) child(copy, "SR", "C")).getResetValue().longValue(), "its own, copied");
  }
}
