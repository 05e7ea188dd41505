package org.welvelix.container;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import junit.framework.TestCase;

import org.welvelix.commons.utils.PropertyManager;
import org.welvelix.container.configuration.ConfigurationManagerImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValuesParam;

/**
 * Tests for "secret-file:" references in ExtendedPropertyConfigurator, in lenient and strict mode.
 * PropertyManager is global, so each test restores the keys and the flag it touches.
 */
public class TestExtendedPropertyConfiguratorSecretFile extends TestCase {

  public void testResolveSecretFile() throws Exception {
    // Plain values are left untouched
    assertEquals("value", ExtendedPropertyConfigurator.resolveSecretFile("p", "value", false));
    // A value that merely mentions 'file:' is not a secret file reference
    assertEquals("file:/tmp/x", ExtendedPropertyConfigurator.resolveSecretFile("p", "file:/tmp/x", false));
    // Null values and unreadable secret files resolve to null in lenient mode
    assertNull(ExtendedPropertyConfigurator.resolveSecretFile("p", null, false));
    // In lenient mode a reference that cannot be read gives null instead of failing.
    assertNull(ExtendedPropertyConfigurator.resolveSecretFile("p", "secret-file:/does/not/exist", false));

    File secret = File.createTempFile("secret", ".txt");
    try {
      // Trailing line breaks are stripped, internal whitespace is preserved
      Files.write(secret.toPath(), "s3cr3t pass\r\n".getBytes(StandardCharsets.UTF_8));
      assertEquals("s3cr3t pass", ExtendedPropertyConfigurator.resolveSecretFile("p",
                                                                                 "secret-file:"
                                                                                     + secret.getAbsolutePath(),
                                                                                 false));
    } finally {
      secret.delete();
    }
  }

  public void testResolveSecretFileEdgeCases() throws Exception {
    // Only the line breaks are stripped: the other surrounding whitespace is part of the secret
    File secret = File.createTempFile("secret", ".txt");
    try {
      Files.write(secret.toPath(), " a\nb \r\n\n".getBytes(StandardCharsets.UTF_8));
      // Worked example: " a\nb \r\n\n" loses the whole trailing "\r\n\n", not just one break,
      // while the leading space, the inner newline and the trailing space stay.
      assertEquals(" a\nb ", ExtendedPropertyConfigurator.resolveSecretFile("p",
                                                                            "secret-file:" + secret.getAbsolutePath(),
                                                                            false));
      // Whitespace around the file reference is not part of the path
      assertEquals(" a\nb ", ExtendedPropertyConfigurator.resolveSecretFile("p",
                                                                            "secret-file: " + secret.getAbsolutePath() + " ",
                                                                            false));
      // An empty secret is returned unchanged
      Files.write(secret.toPath(), new byte[0]);
      // An empty file yields "" rather than null, so an empty secret can still be told apart from
      // an unreadable one.
      assertEquals("", ExtendedPropertyConfigurator.resolveSecretFile("p", "secret-file:" + secret.getAbsolutePath(), false));
    } finally {
      secret.delete();
    }

    // A directory is not a readable secret file
    assertNull(ExtendedPropertyConfigurator.resolveSecretFile("p",
                                                              "secret-file:" + System.getProperty("java.io.tmpdir"),
                                                              false));
    // An empty file reference fails as well
    assertNull(ExtendedPropertyConfigurator.resolveSecretFile("p", "secret-file:", false));
    // The 'secret-file:' marker must be present at the very beginning of the value
    assertEquals("x secret-file:/a", ExtendedPropertyConfigurator.resolveSecretFile("p", "x secret-file:/a", false));
  }

  public void testPropertiesFileWithSecretFile() throws Exception {
    File secret = File.createTempFile("secret", ".txt");
    File props = File.createTempFile("exo-test", ".properties");

    String key = "test.secret.file.password";
    String missing = "test.secret.file.missing";
    String after = "test.secret.file.after";
    try {
      Files.write(secret.toPath(), "s3cr3t\n".getBytes(StandardCharsets.UTF_8));

      // Backslashes are escape characters in a properties file, so Windows paths are written with
      // forward slashes. The unreadable reference comes first and a plain entry last, which shows
      // that one failure neither stops loading nor skips the entries after it.
      Files.write(props.toPath(),
                  (missing + "=secret-file:/does/not/exist\n"
                      + key + "=secret-file:" + secret.getAbsolutePath().replace('\\', '/') + "\n"
                      + after + "=x\n").getBytes(StandardCharsets.UTF_8));

      InitParams params = new InitParams();
      ValuesParam urls = new ValuesParam();
      urls.setName("properties.urls");
      urls.setValues(new ArrayList<String>(Collections.singletonList(props.toURI().toURL().toString())));
      params.addParam(urls);

      // Lenient mode: startup proceeds with the other properties
      new ExtendedPropertyConfigurator(params, new ConfigurationManagerImpl(null));
      assertEquals("s3cr3t", PropertyManager.getProperty(key));
      // Null means the key was never set, not that it was set to an empty value.
      assertNull(PropertyManager.getProperty(missing));
      assertEquals("x", PropertyManager.getProperty(after));
    } finally {
      // Restore the global (static) property manager
      System.clearProperty(key);
      // Cleared in finally as well, so a failed assertion does not leave these keys visible to
      // other tests.
      System.clearProperty(missing);
      System.clearProperty(after);
      secret.delete();
      props.delete();
    }
  }

  public void testStrictResolveSecretFile() {
    // In strict mode, a property whose value cannot be resolved fails fast
    try {
      ExtendedPropertyConfigurator.resolveSecretFile("p", "secret-file:/does/not/exist", true);
      fail("An unreadable secret must fail in strict mode");
    } catch (ExtendedPropertyConfigurator.SecretFileException e) {
      assertTrue(e.getMessage().contains("/does/not/exist"));
    }

    // Only references are evaluated, plain values are left untouched
    assertEquals("value", ExtendedPropertyConfigurator.resolveSecretFile("p", "value", true));
  }

  public void testStrictPropertiesFileFailsStartup() throws Exception {
    File props = File.createTempFile("exo-test", ".properties");

    String earlier = "test.secret.file.strict.earlier";
    try {
      // Without the strict flag, the previous value is preserved
      System.setProperty(earlier, "kept");
      Files.write(props.toPath(), (earlier + "=secret-file:/does/not/exist\n").getBytes(StandardCharsets.UTF_8));
      newConfigurator(props);
      // In lenient mode the unresolved reference did not overwrite the earlier value.
      assertEquals("kept", PropertyManager.getProperty(earlier));

      // With the strict flag, the startup fails before the properties are loaded
      PropertyManager.setProperty("exo.properties.secretFile.strict", "true");
      try {
        // The flag is set before construction because it must already hold when the first file is
        // read.
        newConfigurator(props);
        fail("An unreadable secret must fail the startup in strict mode");
      } catch (ExtendedPropertyConfigurator.SecretFileException e) {
        // At startup the failure names the property key, so the faulty entry can be found in its
        // file.
        assertTrue(e.getMessage().contains(earlier));
        // Nothing is loaded once the startup has failed
        assertEquals("kept", PropertyManager.getProperty(earlier));
      }
    } finally {
      // Restore the global (static) property manager
      PropertyManager.setProperty("exo.properties.secretFile.strict", "false");
      System.clearProperty(earlier);
      props.delete();
    }
  }

  public void testStrictFlagFromAnEarlierFile() throws Exception {
    File first = File.createTempFile("exo-test-first", ".properties");
    File second = File.createTempFile("exo-test-second", ".properties");

    String missing = "test.secret.file.flag.missing";
    try {
      // Unresolvable secrets are accepted until the strict flag is granted by a previous file
      Files.write(first.toPath(),
                  ("exo.properties.secretFile.strict=true\n" + missing + "=secret-file:/does/not/exist\n").getBytes(StandardCharsets.UTF_8));
      newConfigurator(first);
      assertNull(PropertyManager.getProperty(missing));

      // Once granted by a previous file, the flag applies to all of the subsequent files
      PropertyManager.setProperty("exo.properties.secretFile.strict", "false");
      // Loading the first file above left the strict flag set globally, so it is reset first.
      // Otherwise this run would be strict from the start and would not show the flag coming from
      // an earlier file. The first file now holds only the flag, so the failure can only come from
      // the second file.
      Files.write(first.toPath(), "exo.properties.secretFile.strict=true\n".getBytes(StandardCharsets.UTF_8));
      Files.write(second.toPath(), (missing + "=secret-file:/does/not/exist\n").getBytes(StandardCharsets.UTF_8));
      try {
        newConfigurator(first, second);
        fail("An unreadable secret must fail the startup when an earlier file sets the strict flag");
      } catch (ExtendedPropertyConfigurator.SecretFileException e) {
        assertTrue(e.getMessage().contains(missing));
      }
    } finally {
      // Restore the global (static) property manager
      PropertyManager.setProperty("exo.properties.secretFile.strict", "false");
      System.clearProperty(missing);
      first.delete();
      second.delete();
    }
  }

  /**
   * Files are loaded in the order given. The order matters because the strict flag only affects
   * files read after the one that sets it.
   */
  private static void newConfigurator(File... files) throws Exception {
    InitParams params = new InitParams();
    ValuesParam urls = new ValuesParam();
    urls.setName("properties.urls");
    ArrayList<String> values = new ArrayList<String>();
    for (File file : files) {
      values.add(file.toURI().toURL().toString());
    }
    urls.setValues(values);
    params.addParam(urls);
    new ExtendedPropertyConfigurator(params, new ConfigurationManagerImpl(null));
  }

}
