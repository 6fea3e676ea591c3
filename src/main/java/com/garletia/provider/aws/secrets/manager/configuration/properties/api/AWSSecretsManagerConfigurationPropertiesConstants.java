package com.garletia.provider.aws.secrets.manager.configuration.properties.api;

/**
 * Names shared by the extension declaration and the factory that reads the config element.
 */
public final class AWSSecretsManagerConfigurationPropertiesConstants {

  /**
   * The extension's XML prefix, and so the namespace of the config element and its children.
   */
  public static final String EXTENSION_NAMESPACE = "aws-secrets-manager-properties";

  /**
   * The child element that holds region, accessKey and secretKey.
   */
  public static final String AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME = "basic-connection";

  /**
   * The optional child element that holds roleARN and externalId.
   */
  public static final String AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME = "role-connection";

  private AWSSecretsManagerConfigurationPropertiesConstants() {}
}
