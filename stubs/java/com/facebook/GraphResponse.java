// Stand-in for the Facebook SDK's GraphResponse: the HTTP status and the JSON body of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final int mResponseCode;
    private final JSONObject mJsonObject;

    GraphResponse(int responseCode, JSONObject jsonObject) {
        mResponseCode = responseCode;
        mJsonObject = jsonObject;
    }

    /** The body as JSON, or null when there is none or it is not JSON. */
    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + mResponseCode + ", graphObject: " + mJsonObject + "}";
    }
}
