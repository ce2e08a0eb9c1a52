package com.qiyukf.unicorn.api.event;

import android.content.Context;

/**
 * A host handler for one SDK event. It is shown the event first and answers through the callback
 * whether the SDK goes on; onDenyEvent lets it explain a refusal itself, returning true when it
 * did.
 */
public interface UnicornEventBase<T> {
    void onEvent(T event, Context context, Callback callback);

    boolean onDenyEvent(Context context, T event);

    interface Callback {
        void onProceed();

        void onCancel();
    }
}
