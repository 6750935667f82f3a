/*
 * Immutable id, token and email, built from the login answer or from stored preferences.
 */
package com.bravizo.effeecc.models;

public class User {

    private final String id, token, email;

    public User(String id, String token, String email) {
        this.id = id;
        this.token = token;
        this.email = email;
    }

    public String getId() { return id; }
    public String getToken() { return token; }
    public String getEmail() { return email; }
}
