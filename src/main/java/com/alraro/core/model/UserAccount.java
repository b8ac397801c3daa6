/*
 * Plain holder of an account number, username and password in public fields, with constant key
 * strings naming each field.
 */
package com.alraro.core.model;

public class UserAccount {
    public int accountNumber;
    public String username;
    public String password;
    public static final String UsernameKey = "username";
    public static final String AccountNumberKey = "accountNumber";
    public static final String PasswordKey = "password";

    public boolean isEmpty() {
        // An account counts as empty only when the number is 0 and both strings are null or empty.
        return accountNumber == 0 && (username == null || username.isEmpty()) && (password == null || password.isEmpty());
    }
}
