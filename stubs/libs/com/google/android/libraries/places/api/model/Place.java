// Stand-in for the Places SDK 2.x widgets (the served 6.x lacks this API). Sign-in and Google's place search are
// outside services: a place is its id and name.
package com.google.android.libraries.places.api.model;

public class Place {

    public enum Field { ID, NAME }

    private final String id;
    private final String name;

    public Place(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
