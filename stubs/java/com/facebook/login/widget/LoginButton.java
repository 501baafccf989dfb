// Stand-in for the Facebook SDK's LoginButton: a plain sign-in, a click makes a new current token and reports success.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginResult;

import java.util.UUID;

/**
 * A click at once sets a random token and reports success, where the SDK's button runs a Facebook
 * login that can be cancelled or fail.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(v -> logIn());
    }

    private void logIn() {
        AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString()));
        if (mCallback != null) {
            mCallback.onSuccess(new LoginResult());
        }
    }

    /** The stand-in grants every permission asked for. */
    public void setReadPermissions(String... permissions) {
    }

    public void setPublishPermissions(String... permissions) {
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }
}
