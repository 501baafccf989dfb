/*
 * Declares the callbacks LiveLessonAPIClient uses: a success and error pair per operation, where
 * error methods receive a message string.
 */
package com.zalnomex.pixemapp;

import org.json.JSONObject;

/**
 * Results of LiveLessonAPIClient requests, delivered on the main thread.
 */
public interface LiveLessonApiClientInterface {
    /**
     * Used by both login and the profile read.
     */
    void llApiOnConnectSuccess(LiveLessonAPIClient llApiClient);
    void llApiOnConnectError(String errorStr);

    void llApiOnRegisterSuccess(LiveLessonAPIClient llApiClient);
    void llApiOnRegisterError(String errorStr);

    /**
     * Receives the server's response object as it arrived.
     */
    void llApiCallSuccess(JSONObject data);
    void llApiCallError(String errorStr);

    void llApiCodeValidationSuccess(LiveLessonAPIClient llApiClient, JSONObject data);
    void llApiCodeValidationError(String errorStr);
}
