/*
 * Base entry for one streaming network: fixed identity and artwork, plus mutable connection,
 * selection and nickname state that the list adapter reads. The streaming methods are defaults
 * that subclasses override. The base offers no privacy options, reports a null stream URL, and its
 * stop and disconnect do nothing.
 */
package com.zalnomex.pixemapp.social;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class SocialNetwork {

    private final String network;
    private final String publicName;
    private final Drawable logo;

    private String nickname;
    /**
     * Boxed flags start false; setting either to null breaks code that unboxes them, such as the
     * adapter's connected test.
     */
    private Boolean isConnected = false;
    private Boolean isSelected = false;
    private final Drawable liveIndicator;
    final int number;

    public SocialNetwork(String network, String publicName, Drawable logo, Drawable liveIndicator, int number) {
        this.network = network;
        this.publicName = publicName;
        this.logo = logo;
        this.liveIndicator = liveIndicator;
        this.number = number;
    }

    public String getNetwork() {
        return network;
    }

    public String getPublicName() {
        return publicName;
    }

    public Drawable getLogo() {
        return logo;
    }

    public int getNumber() {
        return number;
    }

    public Boolean getIsConnected() {
        return isConnected;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public String getNickname() {
        return nickname;
    }

    public Drawable getLiveIndicator() {
        return liveIndicator;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setIsConnected(Boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Returns a new empty list on each call, so the base type offers no privacy choice.
     */
    public List<Privacy> getPrivacy() {
        return new ArrayList<>();
    }

    /**
     * Answers at once with a null URL, so delegates must accept null here.
     */
    public void retrieveStreamUrl(SocialUrlDelegate delegate, Privacy privacy) {
        delegate.streamWithUrl(null);
    }

    public void stopStream(SocialUrlDelegate delegate, String streamId) {
    }

    public void disconnect() {

    }

}
