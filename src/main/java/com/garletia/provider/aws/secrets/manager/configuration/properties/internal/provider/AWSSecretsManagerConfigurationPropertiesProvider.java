/*
 * Resolves configuration keys that start with "aws-secrets::" by fetching the named secret through
 * the Secrets Manager client given at construction. getConfigurationProperty extracts the secret
 * name with getSecretName, fetches its current value with getSecret, and wraps a non-blank result
 * as a property. Any other key, or a blank secret, yields an empty Optional.
 */
package com.garletia.provider.aws.secrets.manager.configuration.properties.internal.provider;

import static java.util.Optional.empty;
import static java.util.Optional.of;

import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsAuthenticationException;
import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsSecretNotFoundException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationProperty;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;

/**
 * Configuration Properties Provider that retrieves values from the AWS Secrets Manager
 */
public class AWSSecretsManagerConfigurationPropertiesProvider implements ConfigurationPropertiesProvider {

  private final SecretsManagerClient secretsManagerClient;
  private final ResourceBundle messages = ResourceBundle.getBundle("messages");

  public AWSSecretsManagerConfigurationPropertiesProvider(SecretsManagerClient secretsManagerClient) {

    this.secretsManagerClient = secretsManagerClient;

  }

  @Override
  public Optional<ConfigurationProperty> getConfigurationProperty(String configurationAttributeKey) {

    // Example: "aws-secrets::db-creds" and "aws-secrets::db-creds::password" both resolve to the
    // secret "db-creds", and the whole secret string is returned, not one field of it.
    if (configurationAttributeKey.startsWith("aws-secrets::")) {

      final String effectiveKey = getSecretName(configurationAttributeKey);

      // Each lookup sends a fresh request; nothing is cached here.
      String value = getSecret(effectiveKey);

      if (StringUtils.isNotBlank(value)) {
        // The property reports the secret name, not the full prefixed key, as its key.
        return of(new ConfigurationProperty() {

          @Override
          public Object getSource() {
            return "AWS Secrets Manager";
          }

          @Override
          public Object getRawValue() {
            return value;
          }

          @Override
          public String getKey() {
            return effectiveKey;
          }
        });
      }
    }
    return empty();
  }

  @Override
  public String getDescription() {
    return messages.getString("message.description");
  }

  private String getSecret(final String secretName) {

    GetSecretValueResponse valueResponse;

    // ResourceNotFoundException extends SecretsManagerException, so it must be caught first;
    // reversing the catches would report missing secrets as connection errors.
    try {
      // AWSCURRENT requests the version currently marked current, not a pending or previous one.
      GetSecretValueRequest valueRequest = GetSecretValueRequest.builder()
          .secretId(secretName)
          .versionStage("AWSCURRENT")
          .build();

      valueResponse = secretsManagerClient.getSecretValue(valueRequest);
    } catch (ResourceNotFoundException e) {
      throw new AwsSecretNotFoundException(messages.getString("error.aws.sm"), e);
    } catch (SecretsManagerException e) {
      throw new AwsAuthenticationException(messages.getString("error.connection"), e);
    }

    String secret = null;

    if (valueResponse.secretString() != null) {
      secret = valueResponse.secretString();
    } else {
      // The SDK has already Base64-decoded the binary payload; its bytes are turned into a String
      // with the platform default charset.
      secret = new String(valueResponse.secretBinary().asByteArray());
    }

    return secret;
  }

  private String getSecretName(final String configurationAttributeKey) {

    if (!configurationAttributeKey.contains("::")) {
      throw new IllegalArgumentException(messages.getString("error.key.format"));
    }

    // Example: "aws-secrets::db::user" loses its prefix to become "db::user", splits into ["db",
    // "user"], and only "db" is kept.
    List<String> keys =
        Arrays.asList(configurationAttributeKey.substring("aws-secrets::".length()).split("::"));
    return keys.get(0);
  }
}
