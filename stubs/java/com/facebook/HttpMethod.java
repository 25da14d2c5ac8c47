// Stand-in for Facebook SDK 3 HttpMethod: the HTTP verbs a graph request can use.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
