/*
 * Unchecked exception, with message and cause, thrown when an STS role assumption fails.
 */
package com.garletia.provider.aws.secrets.manager.configuration.properties.internal.error.exception;

public class AwsAssumeRoleException extends RuntimeException {

    public AwsAssumeRoleException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
