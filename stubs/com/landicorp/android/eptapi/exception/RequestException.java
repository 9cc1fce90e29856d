/*
 * Stand-in for the Landi EPT SDK's device request failure (com.landicorp.android.eptapi.exception.RequestException).
 */
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;
}
