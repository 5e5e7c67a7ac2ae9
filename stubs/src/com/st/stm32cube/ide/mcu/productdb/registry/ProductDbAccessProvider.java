/*
 * Stand-in for the host IDE's product-DB access provider: serves the files of one folder.
 */
package com.st.stm32cube.ide.mcu.productdb.registry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ProductDbAccessProvider
{
  private final Path folder;

  public ProductDbAccessProvider(Path folder)
  {
    this.folder = folder;
  }

  /**
   * @throws java.nio.file.NoSuchFileException when the folder has no such file
   */
  public InputStream getInputStream(String path) throws IOException
  {
    return Files.newInputStream(folder.resolve(path));
  }
}
