// Stand-in for the Ivory SDK (ads, analytics, notifications, remote config; not served): modules
// only mark themselves started, the config is parsed and kept, and the event bus does real work.
package com.torverel.ivorysdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ivory_Java
{
    /** Replaced by a test that wants to start from a fresh SDK. */
    public static Ivory_Java Instance = new Ivory_Java();

    public enum SystemEvents
    {
        CONSENTS_SdkConsentChanged
    }

    public interface EventListener
    {
        void invoke(String eventName, String data);
    }

    public static class Module
    {
        private boolean initialized;

        public void Initialize()
        {
            initialized = true;
        }

        public boolean IsInitialized()
        {
            return initialized;
        }
    }

    public static class EventsBinding
    {
        private final Map<String, List<EventListener>> oneTimeListeners = new HashMap<>();
        private final Map<SystemEvents, List<EventListener>> systemListeners = new HashMap<>();
        private final List<String> emitted = new ArrayList<>();

        /** One-time listeners are dropped before they run, so one that subscribes again waits for the next event. */
        public void Emit(String eventName)
        {
            emitted.add(eventName);
            List<EventListener> listeners = oneTimeListeners.remove(eventName);
            if (listeners != null)
                for (EventListener listener : listeners)
                    listener.invoke(eventName, "");
        }

        public void AddOneTimeListener(String eventName, EventListener listener)
        {
            oneTimeListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        }

        public void AddSystemEventListener(SystemEvents event, EventListener listener)
        {
            systemListeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
        }

        public List<String> GetEmittedEvents()
        {
            return new ArrayList<>(emitted);
        }
    }

    public static class UserProfileBinding
    {
        private static final String USER_ID = UUID.randomUUID().toString();

        public String GetUserId()
        {
            return USER_ID;
        }
    }

    public final Module RemoteConfigs = new Module();
    public final Module Analytics = new Module();
    public final Module Notifications = new Module();
    public final Module Ads = new Module();
    public final EventsBinding Events = new EventsBinding();
    public final UserProfileBinding UserProfile = new UserProfileBinding();

    public void LoadConfig(String json) throws JSONException
    {
        new JSONObject(json);
    }
}
