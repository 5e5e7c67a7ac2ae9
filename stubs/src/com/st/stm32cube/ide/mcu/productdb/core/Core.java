/*
 * Stand-in for the host IDE's product-DB core entry: the CPU core's name and the device SVD file.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Core
{
  private final String cpuCore;
  private final Svd svd;

  public Core(String cpuCore, String svdName)
  {
    this.cpuCore = cpuCore;
    this.svd = new Svd(svdName);
  }

  /**
   * The core's name, as in "arm/" + getCpuCore() + ".svd".
   */
  public String getCpuCore()
  {
    return cpuCore;
  }

  public Svd getSvd()
  {
    return svd;
  }

  /**
   * The device SVD file, a path relative to the product-DB folders.
   */
  public static class Svd
  {
    private final String name;

    Svd(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }
}
