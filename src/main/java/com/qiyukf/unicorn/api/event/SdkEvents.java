package com.qiyukf.unicorn.api.event;

public final class SdkEvents {
    public EventProcessFactory eventProcessFactory;

    /**
     * Hands out the host's handler for an event type, or null to let the SDK handle it; type 5 is
     * a permission request.
     */
    public interface EventProcessFactory {
        UnicornEventBase eventOf(int eventType);
    }
}
