/*
 * Unchecked exception, with message and cause, for a failed Secrets Manager request.
 */
package com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception;

public class AwsAuthenticationException extends RuntimeException {

    public AwsAuthenticationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
