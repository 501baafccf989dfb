// Stand-in for the Facebook SDK's AccessTokenTracker: the app only stops one, so it tracks nothing.
package com.facebook;

public abstract class AccessTokenTracker {

    public void stopTracking() {
    }
}
