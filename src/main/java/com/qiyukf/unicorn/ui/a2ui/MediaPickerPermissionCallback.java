package com.qiyukf.unicorn.ui.a2ui;

import android.widget.Toast;

import com.qiyukf.PermissionHelper;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.List;

/**
 * The answer to the storage permission request: granted opens the album; denied picks nothing,
 * lets the host's handler explain it when there is one, or else says so itself.
 */
final class MediaPickerPermissionCallback implements PermissionHelper.Callback {
    private final A2uiMediaPickerFragment picker;
    private final UnicornEventBase base;
    private final RequestPermissionEventEntry eventEntry;

    MediaPickerPermissionCallback(A2uiMediaPickerFragment picker, UnicornEventBase base,
            RequestPermissionEventEntry eventEntry) {
        this.picker = picker;
        this.base = base;
        this.eventEntry = eventEntry;
    }

    @Override
    public void onGranted() {
        picker.launchAlbumPicker();
    }

    @Override
    public void onDenied(List<String> denied) {
        if (picker.getContext() != null && (base == null || !base.onDenyEvent(picker.getContext(), eventEntry))) {
            Toast.makeText(picker.getContext(), R.string.ysf_a2ui_permission_denied, Toast.LENGTH_SHORT).show();
        }
        picker.dismiss();
    }
}
