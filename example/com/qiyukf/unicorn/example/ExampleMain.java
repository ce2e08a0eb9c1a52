/*
 * Runs its one test through JUnitCore under Robolectric, so an Android screen can be built and
 * drawn from a plain main method. System properties pick the input: a card message JSON is
 * rendered in an A2uiCardView, or else a PDF path is opened in PdfPreviewActivity. Either way the
 * window's decor view is drawn frame by frame into a bitmap, and the last frame is written as a
 * PNG. Failure traces go to stderr, and the exit code is 0 only when the test passed.
 */
package com.qiyukf.unicorn.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.qiyukf.A2uiCard;
import com.qiyukf.A2uiFormValues;
import com.qiyukf.A2uiMapInfo;
import com.qiyukf.A2uiScope;
import com.qiyukf.stubs.UploadServer;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.protocol.attach.notification.A2uiCardAttachment;
import com.qiyukf.unicorn.ui.a2ui.A2uiCardView;
import com.qiyukf.unicorn.ui.activity.PdfPreviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The example start, under Robolectric: -Dcard=FILE renders a card message ({"card", "data",
 * "formValues", "readonly"}) in an activity, printing each CardListener call; -Dpdf=FILE opens the
 * PDF preview. Either writes a PNG of the screen to -Dpng=FILE. Uploads go to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ExampleMain {

    public static void main(String[] args) {
        // Going through the JUnit runner lets RobolectricTestRunner set up the simulated Android
        // environment; the command-line arguments are not read.
        Result result = JUnitCore.runClasses(ExampleMain.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // An empty default stands for an absent property, and a card is chosen over a PDF when
        // both are given.
        String card = System.getProperty("card", "");
        String pdf = System.getProperty("pdf", "");
        View screen;
        if (!card.isEmpty()) {
            // Malformed JSON or a missing file throws, so the test fails and the process exits
            // with 1.
            screen = renderCard(new JSONObject(new String(Files.readAllBytes(new File(card).toPath()), "UTF-8")));
        } else if (!pdf.isEmpty()) {
            screen = previewPdf(pdf);
        } else {
            throw new IllegalArgumentException("give -Dcard=FILE or -Dpdf=FILE");
        }
        // Fifty frames with a 20 ms sleep each give about one second of real time, so work posted
        // from background threads, such as image loads, lands before the final frame.
        Bitmap bitmap = frames(screen, 50);
        // The property is read again here with the same default, so the printed name matches the
        // written file.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + System.getProperty("png", "screen.png"));
    }

    private View renderCard(JSONObject message) throws Exception {
        UploadServer server = new UploadServer();
        // The upload URL is set before the view is created, so uploads the card starts target the
        // local server.
        UnicornCore.getOptions().uploadUrl = server.uploadUrl();
        // setupActivity drives the activity through create, start and resume, so it has a window
        // whose decor view can be drawn.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        A2uiCardView view = new A2uiCardView(activity);
        activity.setContentView(view);
        A2uiCardAttachment attachment = new A2uiCardAttachment(message);
        // The callback prints the message's original formValues JSON, not the values edited since.
        view.setAttachment(attachment, () -> System.out.println("upload stored: " + message.opt("formValues")));
        // A missing "card" object makes getJSONObject throw; an absent "readonly" is false, and
        // absent data or formValues pass null, which fromJson turns into empty values.
        view.renderForm(A2uiCard.fromJson(message.getJSONObject("card")), message.optJSONObject("data"),
                A2uiFormValues.fromJson(message.optJSONObject("formValues"), null), message.optBoolean("readonly"),
                new A2uiCardView.CardListener() {
                    @Override
                    public void onFormValuesChanged(A2uiFormValues values) {
                        System.out.println("onFormValuesChanged " + values.toJson());
                    }

                    @Override
                    public void onLink(String url) {
                        System.out.println("onLink " + url);
                    }

                    @Override
                    public void onMap(A2uiMapInfo mapInfo) {
                        System.out.println("onMap " + mapInfo.name + " / " + mapInfo.address);
                    }

                    @Override
                    public void onSubmit(String action, A2uiFormValues values, A2uiFormValues allValues,
                            List<A2uiScope> scopes) {
                        System.out.println("onSubmit " + action + " " + values.toJson());
                    }
                });
        // The decor view is returned rather than the card view, so the PNG covers the whole
        // window.
        return activity.getWindow().getDecorView();
    }

    private View previewPdf(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class);
        intent.putExtra("file_path", path);
        // setup runs the lifecycle, so the activity's onCreate reads the "file_path" extra.
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        View loading = activity.findViewById(R.id.ysf_pdf_loading);
        // Polls up to 500 single frames, about ten seconds, stopping once the loading view hides
        // or the error panel shows.
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.ysf_pdf_error_panel).getVisibility() != View.VISIBLE; i++) {
            frames(screen, 1);
        }
        return screen;
    }

    /** Runs the main looper and draws the screen, as the display would, for the given frames. */
    private static Bitmap frames(View screen, int count) throws RuntimeException {
        // The size comes from the laid-out decor view; the w360dp-h1000dp qualifier sets it, and a
        // zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // idle runs every task pending on the main looper, including results posted from other
            // threads.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Clearing to opaque white stops the previous frame showing through transparent areas.
            bitmap.eraseColor(0xFFFFFFFF);
            screen.draw(new Canvas(bitmap));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on drawing.
                Thread.currentThread().interrupt();
            }
        }
        // Only the last frame is returned.
        return bitmap;
    }
}
