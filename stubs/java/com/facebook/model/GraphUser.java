// Stand-in for Facebook SDK 3 GraphUser: a graph object for a user.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();
}
