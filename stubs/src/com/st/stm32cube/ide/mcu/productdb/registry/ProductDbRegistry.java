/*
 * Stand-in for the host IDE's product-DB registry: one SVD provider for each folder listed,
 * comma-separated and in that order, in the system property
 * com.st.stm32cube.ide.mcu.productdb.folders.
 */
package com.st.stm32cube.ide.mcu.productdb.registry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ProductDbRegistry
{
  public static final String FOLDERS_PROPERTY = "com.st.stm32cube.ide.mcu.productdb.folders"; //$NON-NLS-1$

  private static final ProductDbRegistry INSTANCE = new ProductDbRegistry();

  public static ProductDbRegistry getInstance()
  {
    return INSTANCE;
  }

  /**
   * Read anew on each call, so a changed property takes effect at the next load.
   */
  public List<ProductDbAccessProvider> getSvdProviders()
  {
    List<ProductDbAccessProvider> providers = new ArrayList<>();
    for (String folder : System.getProperty(FOLDERS_PROPERTY, "").split(",")) //$NON-NLS-1$ //$NON-NLS-2$
    {
      if (!folder.isBlank())
      {
        providers.add(new ProductDbAccessProvider(Path.of(folder.trim())));
      }
    }
    return providers;
  }
}
