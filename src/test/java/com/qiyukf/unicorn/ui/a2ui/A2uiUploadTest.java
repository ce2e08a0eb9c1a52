/*
 * Robolectric tests of the upload field of an A2UI card view, run against a loopback UploadServer.
 * setUp renders a card holding one upload field, "photos", and a Send button. It turns SAF on so
 * that tapping Upload opens a document picker. The pick helper answers that picker with chosen
 * file URIs. waitUploads polls the field's upload session until no item is still pending. The
 * tests then check the view's formValues, the attachment's card message, the sync callback,
 * deletion from the picture preview, the blocking of submit and a denied storage permission.
 */
package com.qiyukf.unicorn.ui.a2ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qiyukf.A2uiCard;
import com.qiyukf.PermissionGroups;
import com.qiyukf.stubs.UploadServer;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.protocol.attach.notification.A2uiCardAttachment;
import com.qiyukf.unicorn.ui.activity.WatchPictureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class A2uiUploadTest {
    /**
     * The card root is a column with an upload field named "photos" (at most 3 files) and a Send
     * button whose action is submit. The "Upload" button the tests tap comes from the view, not
     * from this JSON.
     */
    private static final String CARD = "{\"card\":{\"root\":{\"type\":\"column\",\"children\":["
            + "{\"type\":\"upload\",\"name\":\"photos\",\"label\":\"Photos\",\"maxCount\":3},"
            + "{\"type\":\"button\",\"label\":\"Send\",\"action\":{\"type\":\"submit\"}}]}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServer server;
    private FragmentActivity activity;
    private A2uiCardView view;
    private A2uiCardAttachment attachment;
    private final ArrayList<String> events = new ArrayList<>();
    /**
     * Submit events land in the listener's own list, which the tests read as listener.events; the
     * events field above only records sync callbacks.
     */
    private final A2uiCardViewTest.Listener listener = new A2uiCardViewTest.Listener(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = new UploadServer();
        // The options are shared static state, so each test sets the upload URL before building
        // the view, and tearDown turns isUseSAF back off for later tests.
        UnicornCore.getOptions().uploadUrl = server.uploadUrl();
        UnicornCore.getOptions().isUseSAF = true;
        activity = Robolectric.setupActivity(FragmentActivity.class);
        JSONObject message = new JSONObject(CARD);
        attachment = new A2uiCardAttachment(message);
        view = new A2uiCardView(activity);
        activity.setContentView(view);
        // Every sync of the attachment appends "synced", which the first test expects after the
        // uploads finish.
        view.setAttachment(attachment, () -> events.add("synced"));
        view.renderForm(A2uiCard.fromJson(message.getJSONObject("card")), null, null, false,
                listener);
    }

    @After
    public void tearDown() {
        server.close();
        UnicornCore.getOptions().isUseSAF = false;
    }

    private Uri file(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes());
        return Uri.fromFile(file);
    }

    /** Taps Upload and answers the picker that opens with the given files. */
    private void pick(Uri... uris) {
        find(Button.class, "Upload").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent data = new Intent();
        // The first Uri creates the ClipData and the rest are added as extra items, so at least
        // one Uri must be passed; pick() with none throws ArrayIndexOutOfBoundsException.
        data.setClipData(ClipData.newRawUri("files", uris[0]));
        for (int i = 1; i < uris.length; i++) {
            data.getClipData().addItem(new ClipData.Item(uris[i]));
        }
        // Delivering the result with the same picker intent routes it back to whoever started the
        // picker, as if the user chose the files.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    private A2uiUploadSession session() {
        return (A2uiUploadSession) attachment.getUploadSessions().get("photos");
    }

    private void waitUploads() throws InterruptedException {
        // Polls at most 250 rounds and then returns without failing, so items still pending show
        // up only through the caller's asserts. Any status other than "pending" counts as
        // finished.
        for (int i = 0; i < 250; i++) {
            boolean pending = false;
            for (A2uiUploadSession.Item item : session().items) {
                // The |= keeps pending true once any single item is still uploading.
                pending |= "pending".equals(item.status);
            }
            if (!pending) {
                return;
            }
            A2uiCardViewTest.idle();
        }
    }

    private <T extends TextView> T find(Class<T> type, String text) {
        return A2uiCardViewTest.find(view, type, text);
    }

    @Test
    public void picksUploadsPreviewsAndDeletes() throws Exception {
        pick(file("a.jpg"), file("b.jpg"));
        waitUploads();
        // Two picked files give two entries in the field's value, each uploaded once to the
        // server.
        JSONArray files = (JSONArray) view.formValues.get("photos");
        assertEquals(2, files.length());
        assertEquals(2, server.fileCount());
        assertTrue(files.getJSONObject(1).getString("url").startsWith("http://127.0.0.1:"));
        // The form values are also written into the attachment's card message, not only kept in
        // the view.
        assertEquals(2, attachment.getCardMsg().getJSONObject("formValues").getJSONArray("photos").length());
        assertTrue(events.contains("synced"));

        // Tapping a file's name opens the picture preview for a result, with deletion allowed.
        find(TextView.class, "b.jpg").performClick();
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(preview.getBooleanExtra("WATCH_PICTURE_ALLOW_DELETE", false));
        WatchPictureActivity watch = Robolectric.buildActivity(WatchPictureActivity.class, preview).setup().get();
        A2uiCardViewTest.find(watch.getWindow().getDecorView(), Button.class, "Delete").performClick();
        // The preview's result after Delete is fed back to the card activity, which removes b.jpg
        // (index 1) and leaves a.jpg.
        shadowOf(activity).receiveResult(preview, shadowOf(watch).getResultCode(), shadowOf(watch).getResultIntent());
        files = (JSONArray) view.formValues.get("photos");
        assertEquals(1, files.length());
        assertEquals("a.jpg", files.getJSONObject(0).getString("name"));
    }

    @Test
    public void uploadFailureAndPendingBlockSubmit() throws Exception {
        // The test expects no server to answer at port 1 of the loopback address, so this upload
        // fails.
        UnicornCore.getOptions().uploadUrl = "http://127.0.0.1:1/upload";
        pick(file("c.jpg"));
        // Send while c.jpg is still pending shows "Files are still uploading" instead of
        // submitting.
        find(Button.class, "Send").performClick();
        assertTrue(find(TextView.class, "Files are still uploading").isShown());
        waitUploads();
        // After the failure the item is removed from the session rather than kept, and a toast
        // reports it.
        assertEquals(0, session().items.size());
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());

        UnicornCore.getOptions().uploadUrl = server.uploadUrl();
        pick(file("d.jpg"));
        waitUploads();
        find(Button.class, "Send").performClick();
        // Only the second Send submits; the earlier blocked Send added no event.
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0).contains("d.jpg"));
    }

    @Test
    public void deniedStoragePermissionPicksNothing() throws Exception {
        // With SAF off, Upload asks for the storage permissions first instead of opening the
        // picker.
        UnicornCore.getOptions().isUseSAF = false;
        find(Button.class, "Upload").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionGroups.STORAGE[0], request.requestedPermissions[0]);
        // Every requested permission is answered as denied.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Runs pending main-looper tasks so the toast posted on denial is shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.ysf_a2ui_permission_denied), ShadowToast.getTextOfLatestToast());
        // No picker fragment was added and no item was picked.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ysf_a2ui_media_picker"));
        assertFalse(session().items.size() > 0);
    }
}
