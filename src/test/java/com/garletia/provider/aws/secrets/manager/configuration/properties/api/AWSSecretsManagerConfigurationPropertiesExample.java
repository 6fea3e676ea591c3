package com.garletia.provider.aws.secrets.manager.configuration.properties.api;

import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.EXTENSION_NAMESPACE;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.dsl.model.properties.ConfigurationPropertiesProviderFactory;
import org.mule.runtime.config.internal.dsl.model.DefaultConfigurationParameters;
import org.mule.runtime.config.internal.dsl.model.config.DefaultConfigurationPropertiesResolver;

/**
 * Does the Mule runtime's part: finds the factory through ServiceLoader, hands it the config
 * element's parameters and resolves placeholders with the provider it creates.
 * Arguments: region=.. accessKey=.. secretKey=.. [roleARN=.. externalId=..] (blank for none), then
 * the placeholders. As in the runtime, an attribute left out reaches the factory as null.
 */
public class AWSSecretsManagerConfigurationPropertiesExample {

  public static void main(String[] args) {
    Map<String, String> connection = new HashMap<>();
    ConfigurationPropertiesProvider provider = null;
    for (String arg : args) {
      if (arg.contains("=")) {
        connection.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        continue;
      }
      try {
        if (provider == null) {
          provider = createProvider(connection);
          System.out.println(provider.getDescription());
        }
        System.out.println(arg + " = " + resolve(provider, arg));
      } catch (RuntimeException e) {
        System.out.println(arg + " failed: " + e.getClass().getName() + ": " + e.getMessage());
      }
    }
  }

  /** Creates the provider as the runtime does for a config element with these attribute values. */
  static ConfigurationPropertiesProvider createProvider(Map<String, String> connection) {
    ComponentIdentifier config = ComponentIdentifier.builder().namespace(EXTENSION_NAMESPACE).name("config").build();
    for (ConfigurationPropertiesProviderFactory factory : ServiceLoader.load(ConfigurationPropertiesProviderFactory.class)) {
      if (factory.getSupportedComponentIdentifier().equals(config)) {
        DefaultConfigurationParameters.Builder parameters = DefaultConfigurationParameters.builder()
            .withComplexParameter(child(AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME), DefaultConfigurationParameters.builder()
                .withSimpleParameter("region", connection.get("region"))
                .withSimpleParameter("accessKey", connection.get("accessKey"))
                .withSimpleParameter("secretKey", connection.get("secretKey"))
                .build());
        if (connection.containsKey("roleARN")) {
          parameters.withComplexParameter(child(AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME), DefaultConfigurationParameters.builder()
              .withSimpleParameter("roleARN", connection.get("roleARN"))
              .withSimpleParameter("externalId", connection.get("externalId"))
              .build());
        }
        return factory.createProvider(parameters.build(), null);
      }
    }
    throw new IllegalStateException("No ConfigurationPropertiesProviderFactory for " + config);
  }

  /** Resolves a placeholder with the provider, as the runtime's resolver does. */
  static Object resolve(ConfigurationPropertiesProvider provider, String placeholder) {
    return new DefaultConfigurationPropertiesResolver(Optional.empty(), provider).resolveValue(placeholder);
  }

  private static ComponentIdentifier child(String name) {
    return ComponentIdentifier.builder().namespace(EXTENSION_NAMESPACE).name(name).build();
  }
}
