/*
 * Runs a headless fragment that, on behalf of an A2uiUploadSession, either opens a picker to add media
 * or opens a preview of finished items, then writes the outcome back into that selection. The
 * static launchPicker and launchPreview methods build a State, and showFragment attaches the
 * fragment; onCreate moves that state into a fragment-scoped ViewModel so it outlives
 * configuration changes. onStart chooses the route: the WatchPictureActivity preview when items is
 * set, otherwise a SAF pick intent, the album picker, or a storage permission request first. Every
 * activity launch goes through launchActivity, and handleResult either removes items deleted in
 * the preview or adds the picked URIs, then dismiss removes the fragment.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.qiyukf.MediaPermissionChecker;
import com.qiyukf.MediaPickOptions;
import com.qiyukf.PermissionGroups;
import com.qiyukf.PermissionHelper;
import com.qiyukf.SafIntents;
import com.qiyukf.module.log.base.AbsUnicornLog;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.qiyukf.unicorn.mediaselect.Matisse;
import com.qiyukf.unicorn.mediaselect.MimeType;
import com.qiyukf.unicorn.mediaselect.internal.entity.Item;
import com.qiyukf.unicorn.ui.activity.WatchPictureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class A2uiMediaPickerFragment extends Fragment {

    /**
     * A non-null items list marks preview mode. The launched flag stops onStart from launching a
     * second time when the fragment restarts after the launched activity returns or after
     * recreation.
     */
    public static class State extends ViewModel {
        A2uiUploadSession selection;
        MediaPickOptions config;
        ArrayList<A2uiUploadSession.Item> items;
        int currentIndex;
        boolean readOnly;
        boolean launched;
    }

    /**
     * Registered in a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; every result lands in handleResult.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleResult);

    /**
     * Kept on the fragment rather than in State, so it guards only this instance from asking again
     * when the permission UI returns and onStart runs once more.
     */
    private boolean permissionRequested;

    /**
     * Holds the State built by the static launchers until onCreate, because the ViewModel cannot
     * be obtained before the fragment is attached.
     */
    private State pendingState;
    private State state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change this returns the existing State and pendingState is null,
        // so the earlier selection and launched flag are kept.
        state = new ViewModelProvider(this).get(State.class);
        if (pendingState != null) {
            state.selection = pendingState.selection;
            state.config = pendingState.config;
            state.items = pendingState.items;
            state.currentIndex = pendingState.currentIndex;
            state.readOnly = pendingState.readOnly;
            pendingState = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        State st = state;
        A2uiUploadSession selection = st.selection;
        // State lives only in memory, so a fragment restored after process death has no selection
        // and simply removes itself.
        if (selection == null) {
            dismiss();
            return;
        }
        if (st.launched || permissionRequested) return;

        if (st.items != null) {
            // The list position serves as the item id so deletions can be mapped back on return
            ArrayList<Item> items = new ArrayList<>();
            // The list position is the Item id: three items get ids 0, 1 and 2, and if the preview
            // returns ids 0 and 2, handleResult removes the item at position 1.
            for (int i = 0; i < st.items.size(); i++) {
                A2uiUploadSession.Item item = st.items.get(i);
                items.add(new Item(i, item.getMimeType(), item.getUri(), item.size, 0L));
            }
            Intent intent = new Intent(getContext(), WatchPictureActivity.class);
            intent.putParcelableArrayListExtra("WATCH_PICTURE_List_LABEL", items);
            intent.putExtra("WATCH_PICTURE_INDEX_LABEL", st.currentIndex);
            intent.putExtra("WATCH_PICTURE_ALLOW_DELETE", !st.readOnly && st.selection.isEditable());
            launchActivity(intent);
            return;
        }
        // Checked again here because the selection can become read-only or full between
        // launchPicker and this start.
        if (!selection.isEditable() || st.selection.items.size() >= st.config.maxCount) {
            dismiss();
            return;
        }
        // The SAF route needs no storage permission, so it skips the permission checks below.
        if (UnicornCore.getOptions().isUseSAF) {
            launchActivity(SafIntents.createPickIntent());
            return;
        }
        // Either the media permission or the older storage permission is enough to open the album.
        if (MediaPermissionChecker.isMediaPermissionGranted(getActivity())
                || MediaPermissionChecker.isStoragePermissionGranted(getActivity())) {
            launchAlbumPicker();
            return;
        }
        // Set before any request so the restart caused by the permission UI does not start a
        // second request.
        permissionRequested = true;
        // When the host app supplies an event factory and eventOf(5) returns a handler, that
        // handler runs the permission flow; a null handler falls through to the built-in request
        // below.
        if (UnicornCore.getOptions().sdkEvents != null
                && UnicornCore.getOptions().sdkEvents.eventProcessFactory != null
                && !PermissionHelper.hasPermissions(getActivity(), PermissionGroups.STORAGE)) {
            UnicornEventBase base = UnicornCore.getOptions().sdkEvents.eventProcessFactory.eventOf(5);
            if (base != null) {
                RequestPermissionEventEntry eventEntry = new RequestPermissionEventEntry();
                eventEntry.setScenesType(0);
                eventEntry.setPermissionList(Arrays.asList(PermissionGroups.STORAGE));
                base.onEvent(eventEntry, getActivity(), new MediaPickerPermissionEventCallback(this, base, eventEntry));
                return;
            }
        }
        if (isAdded()) {
            PermissionHelper.with(getActivity())
                    .permissions(PermissionGroups.STORAGE)
                    .callback(new MediaPickerPermissionCallback(this, null, null))
                    .request();
        }
    }

    /**
     * Any legacy startActivityForResult call on this fragment is rerouted through the launcher, so
     * the request code is ignored and the result arrives in handleResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        launchActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        launchActivity(intent);
    }

    /**
     * Picks at most the remaining room: with maxCount 9 and 4 items already chosen, up to 5 more
     * can be selected.
     */
    final void launchAlbumPicker() {
        if (!isAdded() || !state.selection.isEditable()) {
            dismiss();
            return;
        }
        int maxSelectable = state.config.maxCount - state.selection.items.size();
        if (maxSelectable <= 0) {
            dismiss();
            return;
        }
        try {
            Matisse.startSelectMediaFile(this, MimeType.ofAll(), maxSelectable, 1);
        } catch (Exception e) {
            AbsUnicornLog.e("ysf_a2ui_media_picker", "album picker launch failed", e);
            state.selection.onPickFailed();
            dismiss();
        }
    }

    /**
     * Returns false without showing anything when the selection is read-only or already holds
     * maxCount items.
     */
    static boolean launchPicker(Context context, A2uiUploadSession selection, MediaPickOptions config) {
        if (!selection.isEditable() || selection.items.size() >= config.maxCount) return false;
        State state = new State();
        state.selection = selection;
        state.config = config;
        return showFragment(context, state);
    }

    /**
     * Only items with status "done" and a URI can be previewed; the target's index is taken in
     * this filtered list, and false is returned when the target is not among them.
     */
    static boolean launchPreview(Context context, A2uiUploadSession selection, A2uiUploadSession.Item target,
                                 boolean readOnly) {
        State state = new State();
        state.selection = selection;
        state.readOnly = readOnly;
        state.items = new ArrayList<>();
        for (A2uiUploadSession.Item item : selection.items) {
            if ("done".equals(item.status) && item.getUri() != null) {
                state.items.add(item);
            }
        }
        state.currentIndex = state.items.indexOf(target);
        return state.currentIndex >= 0 && showFragment(context, state);
    }

    private static boolean showFragment(Context context, State state) {
        // Walks wrapper contexts such as a themed wrapper down to the FragmentActivity they sit
        // on; any other context yields false.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) return false;
        FragmentActivity activity = (FragmentActivity) context;
        // Refuses when the activity is finishing, its state is already saved so a commit would
        // fail, or a picker under the same tag is already attached, which allows only one at a
        // time per activity.
        if (activity.isFinishing()
                || activity.getSupportFragmentManager().isStateSaved()
                || activity.getSupportFragmentManager().findFragmentByTag("ysf_a2ui_media_picker") != null) {
            return false;
        }
        A2uiMediaPickerFragment fragment = new A2uiMediaPickerFragment();
        // Set before commitNow, which attaches the fragment synchronously, so onCreate finds the
        // state.
        fragment.pendingState = state;
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "ysf_a2ui_media_picker")
                .commitNow();
        return true;
    }

    /**
     * Used by the event-handler path; the handler and its entry are handed to the callback.
     */
    static void requestStoragePermission(A2uiMediaPickerFragment picker,
                                         UnicornEventBase base,
                                         RequestPermissionEventEntry eventEntry) {
        if (!picker.isAdded()) return;
        PermissionHelper.with(picker.getActivity())
                .permissions(PermissionGroups.STORAGE)
                .callback(new MediaPickerPermissionCallback(picker, base, eventEntry))
                .request();
    }

    private void launchActivity(Intent intent) {
        try {
            // Marked before launching so a later onStart does not relaunch; if launch throws, the
            // selection is told the pick failed and the fragment goes away.
            state.launched = true;
            pickerLauncher.launch(intent);
        } catch (Exception e) {
            AbsUnicornLog.e("ysf_a2ui_media_picker", "picker activity launch failed", e);
            state.selection.onPickFailed();
            dismiss();
        }
    }

    /**
     * A cancelled result, missing data or a detached fragment applies nothing, yet still reaches
     * dismiss.
     */
    private void handleResult(ActivityResult result) {
        if (state != null && state.selection != null
                && result.getResultCode() == Activity.RESULT_OK
                && result.getData() != null
                && getContext() != null) {
            if (state.items != null) {
                Intent data = result.getData();
                if (!state.readOnly && state.selection.isEditable()) {
                    // The preview returns the surviving items inside this bundle; a missing bundle
                    // or list removes nothing.
                    Bundle bundle = data.getBundleExtra("extra_default_bundle");
                    ArrayList<Item> selected = bundle == null ? null
                            : bundle.getParcelableArrayList("state_selection");
                    if (selected != null) {
                        HashSet<Long> selectedIds = new HashSet<>();
                        for (Item item : selected) {
                            selectedIds.add(item.id);
                        }
                        for (int i = 0; i < state.items.size(); i++) {
                            if (!selectedIds.contains((long) i)) {
                                state.selection.removeItem(state.items.get(i));
                            }
                        }
                    }
                }
            } else {
                A2uiUploadSession selection = state.selection;
                Context context = getContext();
                Intent data = result.getData();
                // The album result is tried first; otherwise a SAF result carries several URIs in
                // ClipData or a single one in getData.
                List<Uri> uris = Matisse.obtainResult(data);
                if (uris == null) {
                    uris = new ArrayList<>();
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            uris.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                }
                selection.addUris(context, uris, state.config);
            }
        }
        // Runs on every result, so the fragment lives only for one pick or preview.
        dismiss();
    }

    /**
     * commitAllowingStateLoss lets removal happen even after the host saved its state, and the
     * isAdded check makes repeated calls harmless.
     */
    final void dismiss() {
        if (!isAdded()) return;
        getParentFragmentManager()
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss();
    }
}
