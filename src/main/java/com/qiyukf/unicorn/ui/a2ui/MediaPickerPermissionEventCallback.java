/*
 * Continues the media picker's permission flow once the host's event handler answers. Proceeding
 * hands the same picker, handler and entry to the storage permission request; cancelling dismisses
 * the picker without asking the system.
 */
package com.qiyukf.unicorn.ui.a2ui;

import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

/**
 * The host handler's answer before the permission request: go on asks the system, cancel picks
 * nothing.
 */
final class MediaPickerPermissionEventCallback implements UnicornEventBase.Callback {
    private final A2uiMediaPickerFragment picker;
    private final UnicornEventBase base;
    private final RequestPermissionEventEntry eventEntry;

    MediaPickerPermissionEventCallback(A2uiMediaPickerFragment picker, UnicornEventBase base,
            RequestPermissionEventEntry eventEntry) {
        this.picker = picker;
        this.base = base;
        this.eventEntry = eventEntry;
    }

    @Override
    public void onProceed() {
        A2uiMediaPickerFragment.requestStoragePermission(picker, base, eventEntry);
    }

    @Override
    public void onCancel() {
        // The picker closes with nothing picked and no system permission prompt shown.
        picker.dismiss();
    }
}
