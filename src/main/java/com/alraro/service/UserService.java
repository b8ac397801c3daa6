package com.alraro.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alraro.core.model.UserAccount;

/**
 * The user's account, kept in SharedPreferences under UserAccount's keys.
 */
public class UserService {

    private static final String PREFERENCES_NAME = "UserAccount";

    private static UserService instance;

    private final Context context;
    private final SharedPreferences preferences;

    private UserService(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance is made on the first call, and again only if the application context changes.
     */
    public static UserService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new UserService(appContext);
        }
        return instance;
    }

    /**
     * Never null: a new object each call, empty until an account is saved.
     */
    public UserAccount getUserAccount() {
        UserAccount userAccount = new UserAccount();
        userAccount.accountNumber = preferences.getInt(UserAccount.AccountNumberKey, 0);
        userAccount.username = preferences.getString(UserAccount.UsernameKey, null);
        userAccount.password = preferences.getString(UserAccount.PasswordKey, null);
        return userAccount;
    }

    public void saveUserAccount(UserAccount userAccount) {
        preferences.edit()
                .putInt(UserAccount.AccountNumberKey, userAccount.accountNumber)
                .putString(UserAccount.UsernameKey, userAccount.username)
                .putString(UserAccount.PasswordKey, userAccount.password)
                .apply();
    }
}
