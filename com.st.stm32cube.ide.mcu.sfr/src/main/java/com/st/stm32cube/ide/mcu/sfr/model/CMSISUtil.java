/*
 * Static helpers that check and translate raw attribute text into the model's forms. Numbers in
 * decimal or 0x-hex become Long, bit ranges in square brackets are checked for two numeric fields,
 * and access strings map case-insensitively to the RO/WO/RW/W1/RW1 codes on SfrRegister. Bad text
 * gives false or null rather than an exception, but a null argument still throws wherever it
 * reaches a method call.
 */
package com.st.stm32cube.ide.mcu.sfr.model;

import java.util.Locale;

public class CMSISUtil
{

  // access values are matched in lower case
  private static final String READ_WRITE_ONCE ="read-writeonce"; 
  private static final String WRITE_ONCE="writeonce"; 
  private static final String READ_WRITE="read-write"; 
  private static final String WRITE_ONLY="write-only"; 
  private static final String READ_ONLY="read-only";

  
  public static boolean validBitRangeFormat (String bitRange) 
  {
    try {
      // Drops the first and last character whatever they are, so "[7:4]" becomes "7:4"; null,
      // empty or one-character input throws here and is reported as false.
      bitRange = bitRange.substring(1, bitRange.length()-1);//get the value between square brackets
    }
    catch (Exception e) {
      return false;
    }
    // String.split drops trailing empty strings, so "7:" yields one field and fails; "7:4" passes
    // "4" as lsb and "7" as msb.
    String[] fields=  bitRange.split(":"); //get values between : symbol
    if (fields.length ==2) {
      if (validLsbAndMsb(fields[1],fields[0]))
        return true;
      return false;
    }
    else
      //return false in case of wrong number of fields
      return false;
  
  }
  
  
  /**
   * Only checks that both values parse; no order between lsb and msb is enforced.
   */
  public static boolean validLsbAndMsb (String lsb, String msb) {
    
    if (parseHexOrDecimal(lsb.trim()) == null || parseHexOrDecimal(msb.trim()) == null) 
      // fields are not hexa or decimal numbers
      return false;
    return true;
  }
  
  public static boolean validBitOffsetAndWidth (String bitOffset, String bitWidth) {
    
    if (parseHexOrDecimal(bitOffset.trim()) == null || parseHexOrDecimal(bitWidth.trim()) == null) 
      // fields are not hexa or decimal numbers
      return false;
    return true;
  }
  
  

  public static Long parseHexOrDecimal(final String value)
  {
    if (value == null) return null;
    try
    {
      // The prefix test sees the untrimmed value, so " 0x10" takes the decimal branch and yields
      // null. "0x1F" gives 31; "0x" alone or out-of-range text throws and becomes null.
      if (value.startsWith("0x") || value.startsWith("0X"))
      {
        return Long.parseLong(value.substring(2).trim(), 16);
      }
      else
      {
        return Long.parseLong(value.trim());
      }
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * @param fieldAccess, access field attribute value
   * @return true if the access value is allowed
   */
  public static boolean validAccessPermission (String fieldAccess) {
    if (getModelAccessPermission(fieldAccess) != null )
      return true;
    return false;
  }
  
  public static String getModelAccessPermission(final String fieldAccess) {
    // A fixed English locale keeps case mapping independent of the default locale; "Read-Write"
    // maps to RW and unmatched text returns null.
    switch (fieldAccess.toLowerCase(Locale.ENGLISH)) {
    case READ_ONLY:
      return SfrRegister.ACCESS_PERM_RO;
    case WRITE_ONLY:
      return SfrRegister.ACCESS_PERM_WO;
    case READ_WRITE:
      return SfrRegister.ACCESS_PERM_RW;
    case WRITE_ONCE:
      return SfrRegister.ACCESS_PERM_W1;
    case READ_WRITE_ONCE:
      return SfrRegister.ACCESS_PERM_RW1;
    }     
      return null;
  }
}
