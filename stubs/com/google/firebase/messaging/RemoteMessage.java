// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (not served here): the data
// payload of a pushed message, as given by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data == null ? Collections.emptyMap() : data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
