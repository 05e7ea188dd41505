package org.welvelix.commons.utils;

/**
 * Global access to the properties of the container, kept in the System properties.
 */
public class PropertyManager
{
   public static String getProperty(String name)
   {
      return System.getProperty(name);
   }

   public static void setProperty(String name, String value)
   {
      System.setProperty(name, value);
   }
}
