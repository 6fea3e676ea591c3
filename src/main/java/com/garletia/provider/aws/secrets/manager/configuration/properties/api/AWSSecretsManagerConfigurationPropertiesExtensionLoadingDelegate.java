package com.garletia.provider.aws.secrets.manager.configuration.properties.api;

import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME;
import static com.garletia.provider.aws.secrets.manager.configuration.properties.api.AWSSecretsManagerConfigurationPropertiesConstants.EXTENSION_NAMESPACE;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.mule.metadata.api.model.MetadataFormat.JAVA;
import static org.mule.runtime.extension.api.util.XmlModelUtils.createXmlLanguageModel;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.declaration.fluent.ConfigurationDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ParameterGroupDeclarer;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionLoadingDelegate;

/**
 * Declares the extension for the runtime: one "config" element with the basic and the role
 * connection as child elements, holding the parameters the factory reads.
 */
public class AWSSecretsManagerConfigurationPropertiesExtensionLoadingDelegate implements ExtensionLoadingDelegate {

  @Override
  public void accept(ExtensionDeclarer extensionDeclarer, ExtensionLoadingContext context) {
    final String name = "AWS Secrets Manager Properties Provider";
    final String version = "1.0.0";
    MetadataType stringType = BaseTypeBuilder.create(JAVA).stringType().build();

    ConfigurationDeclarer configurationDeclarer = extensionDeclarer
        .named(name)
        .describedAs("Resolves ${aws-secrets::NAME} placeholders from AWS Secrets Manager")
        .withXmlDsl(createXmlLanguageModel(of(EXTENSION_NAMESPACE), empty(), name, version))
        .onVersion(version)
        .fromVendor("Garletia")
        .withCategory(Category.COMMUNITY)
        .withConfig("config");

    ParameterGroupDeclarer basicConnection = configurationDeclarer
        .onParameterGroup(AWS_BASIC_CONNECTION_PARAMETER_GROUP_NAME).withDslInlineRepresentation(true);
    basicConnection.withRequiredParameter("region").ofType(stringType);
    basicConnection.withOptionalParameter("accessKey").ofType(stringType);
    basicConnection.withOptionalParameter("secretKey").ofType(stringType);

    ParameterGroupDeclarer roleConnection = configurationDeclarer
        .onParameterGroup(AWS_ROLE_CONNECTION_PARAMETER_GROUP_NAME).withDslInlineRepresentation(true);
    roleConnection.withOptionalParameter("roleARN").ofType(stringType);
    roleConnection.withOptionalParameter("externalId").ofType(stringType);
  }
}
