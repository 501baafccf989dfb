/*
 * Callbacks by which the social list hands its host login requests, the Facebook button, selection
 * changes and connection changes.
 */
package com.zalnomex.pixemapp.social;

import com.facebook.login.widget.LoginButton;

public interface SocialDelegate {
    void returnLoginButton(LoginButton loginButton);
    void openTwitchOauth();
    void checkSocial(SocialNetwork social, Boolean value);

    void didConnect(SocialNetwork social);
    void didDisconnect(SocialNetwork social);

}
