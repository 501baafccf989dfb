/*
 * Callbacks a network uses to report stream setup, its live id, active state, stopping and errors.
 */
package com.zalnomex.pixemapp.social;

public interface SocialUrlDelegate {
    void streamWithUrl(String url);
    void errorWithMessage(String message);
    // Facebook methods
    void retrieveMLiveId(String id);
    void stopStream();
    void streamIsActive();
}
