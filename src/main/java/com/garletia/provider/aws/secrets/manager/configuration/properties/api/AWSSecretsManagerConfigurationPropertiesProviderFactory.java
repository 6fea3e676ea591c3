/*
 * Builds the Mule configuration properties provider for the extension's config element.
 * createProvider reads the required basic connection group (region, accessKey, secretKey) and the
 * optional role connection group (roleARN, externalId), then calls createAWSSecretsManager. That
 * method gets credentials from getAWSCredentialsProvider, which uses the SDK default chain when
 * either key is blank and static keys otherwise. When a role ARN is given,
 * getAWSCredentialsProvider passes that base provider to getAssumeRoleCredentials, which replaces
 * it with STS session credentials. The resulting Secrets Manager client is bound to the region and
 * wrapped in the provider that resolves secrets at lookup time.
 */
package com.garletia.provider.aws.secrets.manager.configuration.properties.api;

import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.EXTENSION_NAMESPACE;

import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception.AwsAssumeRoleException;
import com.garletia.provider.aws.secrets.manager.configuration.properties.internal.provider.AWSSecretsManagerConfigurationPropertiesProvider;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.config.api.dsl.model.ConfigurationParameters;
import org.mule.runtime.config.api.dsl.model.ResourceProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.StsException;

/**
 * Factory for AWS Secrets Manager based configuration properties
 */
public class AWSSecretsManagerConfigurationPropertiesProviderFactory implements ConfigurationPropertiesProviderFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(AWSSecretsManagerConfigurationPropertiesProviderFactory.class);
  /**
   * Log and error text comes from the "messages" resource bundle, looked up by key; getString
   * throws if a key is missing.
   */
  private final ResourceBundle messages = ResourceBundle.getBundle("messages");
  /**
   * The element "config" in the extension namespace is what this factory handles;
   * getSupportedComponentIdentifier returns this same instance on every call.
   */
  private final ComponentIdentifier propertiesProviderIdentifier = ComponentIdentifier.builder()
      .namespace(EXTENSION_NAMESPACE).name("config").build();

  @Override
  public ComponentIdentifier getSupportedComponentIdentifier() {
    return propertiesProviderIdentifier;
  }

  @Override
  public ConfigurationPropertiesProvider createProvider(ConfigurationParameters parameters,
                                                        ResourceProvider externalResourceProvider) {

    List<ConfigurationParameters> basicConnectionsList = parameters.getComplexConfigurationParameter(ComponentIdentifier
        .builder()
        .namespace(EXTENSION_NAMESPACE)
        .name(AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME)
        .build());

    // The basic connection group is required: only its first entry is read, and an empty list
    // makes get(0) throw.
    ConfigurationParameters basicConnectionParams = basicConnectionsList.get(0);

    List<ConfigurationParameters> roleConnectionsList = parameters.getComplexConfigurationParameter(ComponentIdentifier
        .builder()
        .namespace(EXTENSION_NAMESPACE)
        .name(AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME)
        .build());

    // The role group is optional; with no entry, roleARN and externalId stay null and no role is
    // assumed.
    ConfigurationParameters roleConnectionParams = roleConnectionsList.isEmpty() ? null : roleConnectionsList.get(0);

    // The region is lowercased before Region.of, so "US-EAST-1" and "us-east-1" select the same
    // region.
    final String region = basicConnectionParams.getStringParameter("region").toLowerCase();
    final String accessKey = basicConnectionParams.getStringParameter("accessKey");
    final String secretKey = basicConnectionParams.getStringParameter("secretKey");
    String roleARN = null;
    String externalId = null;

    if (Objects.nonNull(roleConnectionParams)) {
      roleARN = roleConnectionParams.getStringParameter("roleARN");
      externalId = roleConnectionParams.getStringParameter("externalId");
    }

    // This uses the same blank test as getAWSCredentialsProvider, so the log names the credential
    // source actually built; one blank key, e.g. an accessKey with no secretKey, falls back to the
    // default chain.
    if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
      LOGGER.info(messages.getString("info.default.chain.credentials"));
    }

    else {
      LOGGER.info(messages.getString("info.basic.credentials"));
      LOGGER.warn(messages.getString("warn.basic.credential"));
    }

    // The client, and any role assumption, is created here, once per provider, before any property
    // is looked up, so an STS failure surfaces from this call.
    return new AWSSecretsManagerConfigurationPropertiesProvider(createAWSSecretsManager(region, accessKey, secretKey, roleARN, externalId));
  }

  private SecretsManagerClient createAWSSecretsManager(String region, String accessKey, String secretKey, String roleARN,
                                                       String externalId) {

    AwsCredentialsProvider awsCredentialsProvider = getAWSCredentialsProvider(region, accessKey, secretKey, roleARN,
                                                                              externalId);

    return SecretsManagerClient.builder()
        .region(Region.of(region))
        .credentialsProvider(awsCredentialsProvider)
        .build();
  }

  /**
   * Both keys must be non-blank to use static keys. The chosen base provider is returned as is,
   * or, for a non-empty roleARN, only signs the STS call whose result is returned instead.
   */
  private AwsCredentialsProvider getAWSCredentialsProvider(final String region, final String accessKey,
                                                           final String secretKey, String roleARN, String externalId) {

    AwsCredentialsProvider awsCredentialsProvider = null;

    AwsCredentialsProvider baseCredentialsProvider;

    if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {

      LOGGER.debug(messages.getString("debug.creating.default.credentials"));

      baseCredentialsProvider = DefaultCredentialsProvider.create();
    } else {

      LOGGER.debug(messages.getString("debug.creating.basic.credentials"));

      AwsCredentials awsCredentials = AwsBasicCredentials.create(accessKey, secretKey);
      baseCredentialsProvider = StaticCredentialsProvider.create(awsCredentials);
    }

    if (StringUtils.isNotEmpty(roleARN)) {
      awsCredentialsProvider = getAssumeRoleCredentials(roleARN, externalId, region, baseCredentialsProvider);
    } else {
      awsCredentialsProvider = baseCredentialsProvider;
    }

    return awsCredentialsProvider;
  }

  private AwsCredentialsProvider getAssumeRoleCredentials(final String roleARN,
                                                          final String externalId,
                                                          final String region,
                                                          final AwsCredentialsProvider awsCredentialsProvider) {

    LOGGER.info(messages.getString("info.role.arn.provided"), roleARN);

    // The STS client signs with the base credentials and uses the same region as the Secrets
    // Manager client.
    StsClient stsClient = StsClient.builder()
        .credentialsProvider(awsCredentialsProvider)
        .region(Region.of(region))
        .build();

    try {
      // Every role assumption made here sends the same fixed session name.
      AssumeRoleRequest.Builder roleRequestBuilder = AssumeRoleRequest.builder()
          .roleArn(roleARN)
          .roleSessionName("WithRoleARN");

      // externalId is added only when non-empty; a null or empty value sends the request without
      // it.
      if (StringUtils.isNotEmpty(externalId)) {
        LOGGER.info("Using external ID for role assumption");
        roleRequestBuilder.externalId(externalId);
      }

      AssumeRoleRequest roleRequest = roleRequestBuilder.build();

      // The role is assumed once; the static provider returned below keeps handing out these
      // session credentials for its whole life, and their expiration is only logged.
      AssumeRoleResponse roleResponse = stsClient.assumeRole(roleRequest);
      Credentials credentials = roleResponse.credentials();

      Instant expiration = credentials.expiration();
      final String sessionToken = credentials.sessionToken();
      final String accessKey = credentials.accessKeyId();
      final String secretKey = credentials.secretAccessKey();

      LOGGER.info(messages.getString("info.role.arn.being.created"), expiration.toString());

      AwsCredentials awsCredentials = AwsSessionCredentials.create(accessKey, secretKey, sessionToken);

      LOGGER.info(messages.getString("info.role.arn.created"), roleARN);

      return StaticCredentialsProvider.create(awsCredentials);

    } catch (StsException e) {
      // Only STS service errors are wrapped in AwsAssumeRoleException with the SDK message; other
      // SDK failures, such as client-side errors, propagate unchanged.
      String errMsg = e.getMessage();
      throw new AwsAssumeRoleException(errMsg, e);
    } finally {
      // The STS client serves only this one call and is closed on success and failure alike; the
      // credentials already copied out stay usable.
      stsClient.close();
    }
  }
}
