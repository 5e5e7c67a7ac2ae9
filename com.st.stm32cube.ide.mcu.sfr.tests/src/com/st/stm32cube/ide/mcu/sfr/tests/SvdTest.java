/*
 * Checks the CMSIS-SVD 1.x parse of db1/dev.svd, which one project finds by svd_name and which
 * every test reuses. It covers register addresses, sizes and access taken from defaults and from
 * the device, bit fields given in several formats, derived registers and peripherals, dim arrays
 * expanded into children next to their templates, and the model's interrupt map. Four broken files
 * written to temporary files must each be dropped with a logged parse error, leaving only the
 * core. Field values are checked by setting a register value and reading each field's bits.
 */
package com.st.stm32cube.ide.mcu.sfr.tests;

import static com.st.stm32cube.ide.mcu.sfr.tests.Support.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.sfr.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfr.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfr.model.SfrPeripheralIRQ;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfr.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfr.model.SfrTreeNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/** CMSIS-SVD 1.x, interrupts and values, on data/db1/dev.svd. */
class SvdTest
{
  /**
   * Static and created once, because project() cannot create the same name twice; later calls only
   * select it again.
   */
  private static IProject project;

  private static SfrTreeNode device() throws Exception
  {
    if (project == null)
    {
      project = project("svd", "MCU", "cortex-m4", "dev.svd", null, null);
    }
    // The project is selected again on each call, and the DEV device node is returned.
    return child(load(project), "DEV");
  }

  private static SfrRegister register(String... path) throws Exception
  {
    return (SfrRegister) child(device(), path);
  }

  private static void assertField(SfrTreeNode register, String name, long lsb, long size)
  {
    SfrBitField field = (SfrBitField) child(register, name);
    assertEquals(lsb, field.getLsb().longValue(), name);
    assertEquals(size, field.getSize().longValue(), name);
  }

  @Test
  void readsDefaultsDerivationsBitFormatsAndArrays() throws Exception
  {
    SfrRegister cr = register("TIM1", "CR");
    assertEquals(0x40000004L, cr.getAddress().longValue());
    assertEquals(32L, cr.getSize().longValue(), "size 0 reads as 32");
    assertEquals("RW", cr.getAccessPermission());
    assertTrue(cr.getReadActionFlag());
    // EN is bit 0, MODE bits 7:4, CNT bits 15:8 and MODE2 bits 19:16.
    assertField(cr, "EN", 0, 1);
    assertField(cr, "MODE", 4, 4);
    assertField(cr, "CNT", 8, 8);
    assertField(cr, "MODE2", 16, 4);

    // CR2 has the same fields as CR, in the same order.
    SfrRegister cr2 = register("TIM1", "CR2");
    assertEquals(0x40000008L, cr2.getAddress().longValue());
    assertEquals(List.of("EN", "MODE", "CNT", "MODE2"), names(cr2.getChildren()));
    assertEquals("RO", register("TIM1", "SR").getAccessPermission(), "all fields read-only");

    SfrTreeNode tim1 = child(device(), "TIM1");
    // Expanded array elements (DA and DB, R1 and R2, N0 and N1) are ordinary children, while the
    // %s patterns are kept apart in getTemplates.
    assertEquals(List.of("CR", "CR2", "SR", "DA", "DB", "R1", "R2", "N0", "N1"), names(tim1.getChildren()));
    assertEquals(List.of("D%s", "R%s", "N%s"), names(tim1.getTemplates()));
    assertEquals(0x40000014L, register("TIM1", "DB").getAddress().longValue());
    assertEquals(0x40000024L, register("TIM1", "R2").getAddress().longValue());
    assertEquals(0x40000034L, register("TIM1", "N1").getAddress().longValue());
    assertEquals(16L, register("TIM1", "DA").getSize().longValue(), "device size");
    assertEquals(0x11L, register("TIM1", "DA").getResetValue().longValue(), "device reset value");

    // CR and DB of TIM2 both sit 0x1000 above their TIM1 addresses, so the derived peripheral
    // keeps TIM1's offsets with its own base.
    assertEquals(0x40001004L, register("TIM2", "CR").getAddress().longValue(), "derived peripheral");
    assertEquals(0x40001014L, register("TIM2", "DB").getAddress().longValue());
    assertEquals("RO", register("GPIO", "IDR").getAccessPermission(), "device access");
    // The core's SysTick CTRL, checked through a fresh load of the same project.
    assertEquals("RW", ((SfrRegister) child(load(project), "CM4", "SysTick", "CTRL")).getAccessPermission(), "default");
  }

  @Test
  void rejectsFilesWithErrors() throws Exception
  {
    // The four faults are: derivedFrom names an unknown peripheral, baseAddress is missing, an
    // interrupt value is not a number, and dimIndex lists 2 names for dim 3.
    String[] peripherals = {
        "<peripheral derivedFrom='X'><name>P</name><baseAddress>0</baseAddress></peripheral>",
        "<peripheral><name>P</name></peripheral>",
        "<peripheral><name>P</name><baseAddress>0</baseAddress><interrupt><name>I</name><value>x</value></interrupt></peripheral>",
        "<peripheral><name>P</name><baseAddress>0</baseAddress><registers><register><name>R%s</name><addressOffset>0</addressOffset>"
            + "<dim>3</dim><dimIncrement>4</dimIncrement><dimIndex>A,B</dimIndex></register></registers></peripheral>" };
    for (int i = 0; i < peripherals.length; i++)
    {
      Path file = Files.createTempFile("bad", ".svd");
      Files.writeString(file, "<device schemaVersion='1.2'><name>BAD</name><peripherals>" + peripherals[i] + "</peripherals></device>");
      // Each case gets its own project, bad0 to bad3, so both the project creation and the logged
      // message are unique.
      SfrTreeNode root = load(project("bad" + i, "MCU", "cortex-m4", null, file.toString(), null));
      // The whole device is dropped on the first error, not just the bad peripheral.
      assertEquals(List.of("CM4"), names(root.getChildren()), peripherals[i]);
      assertTrue(logged("CMSIS-SVD 1.2 parse error for project bad" + i));
    }
  }

  @Test
  void mapsInterruptsByExceptionNumber() throws Exception
  {
    device();
    Map<String, SfrPeripheralIRQ> irqs = SfrRegisterModel.getInstance().getIrqInfo();
    // Keys are strings, sorted here because the map's order is not fixed.
    assertEquals(List.of("21", "22"), irqs.keySet().stream().sorted().toList());
    assertEquals("TIM1", irqs.get("21").getPeripheral());
    assertEquals("TIM1_UP", irqs.get("21").getName());
    assertEquals(21L, irqs.get("21").getValue().longValue());
    assertEquals("EXTI0", irqs.get("22").getName());
  }

  @Test
  void fieldsReadTheirBitsOfTheRegister() throws Exception
  {
    SfrRegister cr = register("TIM1", "CR");
    // 0xABCD gives EN = bit 0 = 1, MODE = bits 7:4 = 0xC and CNT = bits 15:8 = 0xAB.
    cr.setValue(SfrHexOrDecimal.fromLong(0xABCDL));
    assertEquals(1L, child(cr, "EN").getValue().longValue());
    assertEquals(0xCL, child(cr, "MODE").getValue().longValue());
    assertEquals(0xABL, child(cr, "CNT").getValue().longValue());
    assertEquals(0xFL, ((SfrBitField) child(cr, "MODE")).getResetValue().longValue(), "from the register");

    SfrRegister copied = register("TIM2", "CR2");
    // 0x500F0 gives MODE = bits 7:4 = 0xF and MODE2 = bits 19:16 = 0x5 on TIM2's copy of the
    // derived register CR2.
    copied.setValue(SfrHexOrDecimal.fromLong(0x500F0L));
    assertEquals(0xFL, child(copied, "MODE").getValue().longValue());
    assertEquals(0x5L, child(copied, "MODE2").getValue().longValue());
  }
}
