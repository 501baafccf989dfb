// Stand-in for the Facebook SDK's LoginResult: a successful sign-in (the token is AccessToken.getCurrentAccessToken()).
package com.facebook.login;

public class LoginResult {
}
