package org.welvelix.container.configuration;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves the configuration entries of the container against a base URL.
 */
public class ConfigurationManagerImpl
{
   private final URL base;

   /**
    * @param base the URL that relative entries are resolved against; with null, entries are absolute URLs.
    */
   public ConfigurationManagerImpl(URL base)
   {
      this.base = base;
   }

   public URL getURL(String entry) throws MalformedURLException
   {
      return new URL(base, entry);
   }
}
