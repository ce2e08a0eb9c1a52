/*
 * Tracks one upload field's files and keeps them in step with its view. addUris reads each picked
 * file's name, size and type, adds it as pending, and queues its upload on a background thread
 * shared by all sessions. upload streams the file to the server and posts the outcome back to the
 * main thread, where the item is marked done or removed. Changes made here go through changed(),
 * which refreshes the view and then runs onChanged.
 */
package com.qiyukf.unicorn.ui.a2ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.qiyukf.MediaPickOptions;
import com.qiyukf.module.log.base.AbsUnicornLog;
import com.qiyukf.unicorn.UnicornCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The files of one upload field. Picked files are posted one by one to the upload server named by
 * UnicornCore.getOptions().uploadUrl, which answers {"url": ...}; an item stays "pending" until
 * then and ends "done" with that URL, or is dropped with a toast. value() is the JSON array of the done files.
 */
final class A2uiUploadSession {
    /**
     * One worker for all sessions, so uploads run one at a time in the order queued.
     */
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so the items and the view are changed on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final ArrayList<Item> items = new ArrayList<>();
    /** Run after every change of the items, after the view has been refreshed. */
    Runnable onChanged;
    /**
     * Cleared to make the field read-only; isEditable also consults canUpload.
     */
    boolean enabled = true;
    /** Whether the card still accepts uploads; null accepts them. */
    BooleanSupplier canUpload;
    /** The view showing this session, refreshed on each change. */
    A2uiUploadView view;

    /** Files stored earlier, each {"url", "name", "size", "mimeType"}, come back as done. */
    A2uiUploadSession(JSONArray stored) {
        for (int i = 0; i < stored.length(); i++) {
            JSONObject file = stored.optJSONObject(i);
            // Entries without a url are skipped; restored items have no uri, so getUri falls back
            // to the url.
            if (file != null && !file.optString("url").isEmpty()) {
                Item item = new Item(null, file.optString("name"), file.optString("mimeType"), file.optLong("size"));
                item.url = file.optString("url");
                item.status = "done";
                items.add(item);
            }
        }
    }

    JSONArray value() {
        JSONArray files = new JSONArray();
        for (Item item : items) {
            // Pending items are left out, so a value read mid-upload lists only finished files.
            if ("done".equals(item.status)) {
                try {
                    files.put(new JSONObject().put("url", item.url).put("name", item.name).put("size", item.size)
                            .put("mimeType", item.mimeType));
                } catch (JSONException e) {
                    AbsUnicornLog.e("A2uiUploadSession", "file not listed: " + item.name, e);
                }
            }
        }
        return files;
    }

    boolean isEditable() {
        return enabled && (canUpload == null || canUpload.getAsBoolean());
    }

    void onPickFailed() {
        if (view != null) {
            view.showPickFailed();
        }
    }

    void removeItem(Item item) {
        if (items.remove(item)) {
            changed();
        }
    }

    /** Adds the picked files up to the maximum count and starts their uploads. */
    void addUris(Context context, List<Uri> uris, MediaPickOptions config) {
        for (Uri uri : uris) {
            // The count includes existing items: with maxCount 3 and two already listed, only the
            // first of several new URIs is added.
            if (items.size() >= config.maxCount) {
                break;
            }
            // The URI's last segment is the name unless the provider reports a display name.
            String name = uri.getLastPathSegment();
            long size = 0;
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    name = nameIndex >= 0 && cursor.getString(nameIndex) != null ? cursor.getString(nameIndex) : name;
                    // Size stays 0 when the provider has no size column.
                    size = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0;
                }
            } catch (RuntimeException e) {
                // A failing query only loses the name and size; the file is still added.
                AbsUnicornLog.e("A2uiUploadSession", "no file details for " + uri, e);
            }
            String mime = context.getContentResolver().getType(uri);
            Item item = new Item(uri, name, mime == null ? "application/octet-stream" : mime, size);
            items.add(item);
            // The application context is captured so the queued upload doesn't hold on to an
            // activity.
            Context appContext = context.getApplicationContext();
            UPLOADER.execute(() -> upload(appContext, item));
        }
        // Called once after the loop, even when nothing was added.
        changed();
    }

    private void upload(Context context, Item item) {
        String url = null;
        try (InputStream in = context.getContentResolver().openInputStream(item.uri)) {
            // The file name goes into the query string URL-encoded, with "file" when the name is
            // null; the body is the raw file bytes sent with the item's MIME type.
            HttpURLConnection connection = (HttpURLConnection) new URL(UnicornCore.getOptions().uploadUrl + "?name="
                    + URLEncoder.encode(item.name == null ? "file" : item.name, "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", item.mimeType);
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Any 2xx status counts as success; other statuses leave url null.
            if (connection.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream response = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = response.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A body without a url key also leaves url null, which drops the item.
                url = new JSONObject(body.toString("UTF-8")).optString("url", null);
            }
            connection.disconnect();
        } catch (IOException | JSONException | RuntimeException e) {
            AbsUnicornLog.e("A2uiUploadSession", "upload failed: " + item.name, e);
        }
        // Copied to an effectively final local for the posted lambda.
        String result = url;
        MAIN.post(() -> {
            // A failed item is removed and the view told the pick failed, so it disappears instead
            // of staying pending.
            if (result == null) {
                items.remove(item);
                onPickFailed();
            } else {
                item.url = result;
                item.status = "done";
            }
            changed();
        });
    }

    private void changed() {
        if (view != null) {
            view.refresh();
        }
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /** One file: picked from uri, or restored from its url. */
    static final class Item {
        final Uri uri;
        final String name;
        final String mimeType;
        final long size;
        /**
         * Set only once the server answers; null while pending.
         */
        String url;
        /** "pending" while uploading, then "done". */
        String status = "pending";

        Item(Uri uri, String name, String mimeType, long size) {
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }

        String getMimeType() {
            return mimeType;
        }

        /** The picked file, or the uploaded one for a restored item. */
        Uri getUri() {
            return uri != null ? uri : url == null ? null : Uri.parse(url);
        }
    }
}
