// Stand-in for Facebook SDK 3 graph objects: the one implementation behind GraphObject.Factory, also serving as a GraphUser.
package com.facebook.model;

import org.json.JSONObject;

final class JsonGraphObject implements GraphUser {

    private final JSONObject json;

    JsonGraphObject(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public Object getProperty(String propertyName) {
        Object value = json.opt(propertyName);
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String getId() {
        Object id = getProperty("id");
        return id == null ? null : id.toString();
    }

    @Override
    public String getName() {
        Object name = getProperty("name");
        return name == null ? null : name.toString();
    }

    @Override
    public String toString() {
        return "GraphObject{" + json + "}";
    }
}
