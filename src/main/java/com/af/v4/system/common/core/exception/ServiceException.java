/*
 * Unchecked message-only exception; callers need not declare or catch it.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
