package org.welvelix.container;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.welvelix.commons.utils.PropertyManager;
import org.welvelix.container.configuration.ConfigurationManagerImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValuesParam;

/**
 * Loads the properties files named by "properties.urls" into the PropertyManager, where a value
 * "secret-file:path" stands for the content of that file.
 */
public class ExtendedPropertyConfigurator
{
   private static final String PROPERTIES_URLS = "properties.urls";

   private static final String STRICT = "exo.properties.secretFile.strict";

   private static final String SECRET_FILE = "secret-file:";

   /**
    * Loads each file in the order given; the strict flag is read before each file, so a flag set by
    * one file applies from the next file on.
    */
   public ExtendedPropertyConfigurator(InitParams params, ConfigurationManagerImpl confManager) throws IOException
   {
      ValuesParam urls = params.getValuesParam(PROPERTIES_URLS);
      if (urls == null)
      {
         return;
      }
      for (String entry : urls.getValues())
      {
         boolean strict = Boolean.parseBoolean(PropertyManager.getProperty(STRICT));
         Properties props = new Properties();
         try (InputStream in = confManager.getURL(entry).openStream())
         {
            props.load(in);
         }
         Map<String, String> resolved = new HashMap<String, String>();
         for (String name : props.stringPropertyNames())
         {
            String value = resolveSecretFile(name, props.getProperty(name), strict);
            if (value != null)
            {
               resolved.put(name, value);
            }
         }
         for (Map.Entry<String, String> property : resolved.entrySet())
         {
            PropertyManager.setProperty(property.getKey(), property.getValue());
         }
      }
   }

   /**
    * Gives the content of the file that a "secret-file:" value names, less its trailing line
    * breaks, or the value itself when it names no secret file.
    * 
    * @param name the property, named in the failure.
    * @param value the value of the property.
    * @param strict whether a secret file that cannot be read fails instead of giving null.
    * @return the value resolved, or null when the secret file cannot be read.
    * @throws SecretFileException in strict mode, when the secret file cannot be read.
    */
   public static String resolveSecretFile(String name, String value, boolean strict)
   {
      if (value == null || !value.startsWith(SECRET_FILE))
      {
         return value;
      }
      String path = value.substring(SECRET_FILE.length()).trim();
      try
      {
         String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
         return content.replaceAll("[\r\n]+\\z", "");
      }
      catch (IOException e)
      {
         if (strict)
         {
            throw new SecretFileException("The secret file '" + path + "' of the property '" + name
               + "' cannot be read", e);
         }
         return null;
      }
   }

   /**
    * Thrown in strict mode when the secret file of a property cannot be read.
    */
   public static class SecretFileException extends RuntimeException
   {
      private static final long serialVersionUID = 1L;

      public SecretFileException(String message, Throwable cause)
      {
         super(message, cause);
      }
   }
}
