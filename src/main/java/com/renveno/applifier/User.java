/*
 * Holds one user's identity fields and builds the stream URL by appending applifierId to a host
 * read from the applifier.streamHost system property or its default.
 */
package com.renveno.applifier;

public class User {
    private String userId;
    private String name;
    private String phoneNumber;
    private String applifierId;
    private String streamUrl;

    public User(String userId, String name, String phoneNumber, String applifierId) {
        this.userId = userId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.applifierId = applifierId;
        // For applifierId "abc" with no property set, this yields the default host followed by
        // "/abc".
        this.streamUrl = System.getProperty("applifier.streamHost", "http://stream-host.example:8000") + "/" + applifierId;
    }

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getApplifierId() { return applifierId; }
    public String getStreamUrl() { return streamUrl; }
}
