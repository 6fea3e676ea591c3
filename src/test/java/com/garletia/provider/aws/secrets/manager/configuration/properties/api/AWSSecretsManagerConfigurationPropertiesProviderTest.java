package com.garletia.provider.aws.secrets.manager.configuration.properties.api;

import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesExample.createProvider;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesExample.resolve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsAssumeRoleException;
import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsAuthenticationException;
import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsSecretNotFoundException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;

import stubs.AwsStandIn;

public class AWSSecretsManagerConfigurationPropertiesProviderTest {

  private static final String ROLE = "arn:aws:iam::000000000000:role/test";
  private static HttpServer standIn;

  @BeforeClass
  public static void startStandIn() throws Exception {
    Properties data = new Properties();
    data.setProperty("key.AKIATEST", "test-secret");
    data.setProperty("role.test.arn", ROLE);
    data.setProperty("role.test.externalId", "test-external-id");
    data.setProperty("secret.db", "db-text");
    data.setProperty("binary.bin", "bin-text");
    standIn = AwsStandIn.start(0, data);
    System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + standIn.getAddress().getPort());
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop(0);
  }

  private static Map<String, String> connection(String accessKey, String... role) {
    Map<String, String> connection = new HashMap<>();
    connection.put("region", "us-east-1");
    connection.put("accessKey", accessKey);
    connection.put("secretKey", "test-secret");
    if (role.length > 0) {
      connection.put("roleARN", role[0]);
      connection.put("externalId", role[1]);
    }
    return connection;
  }

  @Test
  public void staticKeysResolvePrefixedKeysByTheirFirstPart() {
    ConfigurationPropertiesProvider provider = createProvider(connection("AKIATEST"));
    assertEquals("db-text", resolve(provider, "${aws-secrets::db}"));
    assertEquals("db-text", resolve(provider, "${aws-secrets::db::password}"));
    assertFalse(provider.getConfigurationProperty("db").isPresent());
  }

  @Test
  public void binarySecretIsDecoded() {
    assertEquals("bin-text", resolve(createProvider(connection("AKIATEST")), "${aws-secrets::bin}"));
  }

  @Test
  public void blankKeysUseTheDefaultChainAndUnknownKeysFail() {
    Map<String, String> blank = connection(" ");
    blank.put("secretKey", "");
    System.setProperty("aws.accessKeyId", "AKIATEST");
    System.setProperty("aws.secretAccessKey", "test-secret");
    try {
      assertEquals("db-text", resolve(createProvider(blank), "${aws-secrets::db}"));
    } finally {
      System.clearProperty("aws.accessKeyId");
      System.clearProperty("aws.secretAccessKey");
    }
    ConfigurationPropertiesProvider unknown = createProvider(connection("AKIAUNKNOWN"));
    assertThrows(AwsAuthenticationException.class, () -> resolve(unknown, "${aws-secrets::db}"));
  }

  @Test
  public void assumedRoleSessionReadsSecretsAndWrongExternalIdFails() {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      assertEquals("db-text", resolve(createProvider(connection("AKIATEST", ROLE, "test-external-id")), "${aws-secrets::db}"));
    } finally {
      System.setOut(out);
    }
    assertTrue(log.toString(), log.toString().matches("(?s).*GetSecretValue db signed by ASIA\\w+: SecretString.*"));
    assertThrows(AwsAssumeRoleException.class, () -> createProvider(connection("AKIATEST", ROLE, "wrong")));
  }

  @Test
  public void unknownSecretFailsWithTheBundleMessage() {
    ConfigurationPropertiesProvider provider = createProvider(connection("AKIATEST"));
    AwsSecretNotFoundException e =
        assertThrows(AwsSecretNotFoundException.class, () -> resolve(provider, "${aws-secrets::missing}"));
    assertEquals(ResourceBundle.getBundle("messages").getString("error.aws.sm"), e.getMessage());
  }
}
