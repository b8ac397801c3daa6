/*
 * Plain result of a login attempt: a success flag plus an error message.
 */
package com.alraro.core.model;

public class AppUserLoginResult {
    public boolean success;
    public String errorMessage;
}
