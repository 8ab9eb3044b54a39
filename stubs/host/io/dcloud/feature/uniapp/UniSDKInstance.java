// Stand-in for the uni-app host's page instance (the uni-app SDK is not served by any registry):
// the context the component lives in, its instance id, and the way events reach the page.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UniSDKInstance {
    /** Whoever hosts the instance: receives every event a component fires. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private static final Map<String, UniSDKInstance> instances = new HashMap<>();
    private final Context context;
    private final String instanceId;
    private EventListener eventListener;

    public UniSDKInstance(Context context, String instanceId) {
        this.context = context;
        this.instanceId = instanceId;
        instances.put(instanceId, this);
    }

    public static UniSDKInstance getInstance(String instanceId) {
        return instances.get(instanceId);
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) eventListener.onEvent(type, params);
    }
}
