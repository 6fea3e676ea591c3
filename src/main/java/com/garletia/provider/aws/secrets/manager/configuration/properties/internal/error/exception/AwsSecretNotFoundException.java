/*
 * Unchecked exception, with message and cause, for a secret that does not exist.
 */
package com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception;

public class AwsSecretNotFoundException extends RuntimeException {

    public AwsSecretNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
