/*
 * Robolectric tests of PdfPreviewActivity. The activity is started with a "file_path" extra, and
 * the test PDFs are written with Apache PDFBox. The preview fills in asynchronously, so waitFor
 * pumps the main looper and draws frames until the expected view state appears. The tests cover
 * rendering a real PDF, zoom and scroll state across recreation, and the error panel with its
 * open-in-another-app chooser for a broken file. A final test covers the name rule of canPreview.
 */
package com.qiyukf.unicorn.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import com.qiyukf.unicorn.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PdfPreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PdfPreviewActivity open(File file) {
        return start(file).get();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so loading has begun
     * when this returns.
     */
    private ActivityController<PdfPreviewActivity> start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class)
                .putExtra("file_path", file.getPath());
        return Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup();
    }

    private File pdf(String name, int pages) throws Exception {
        File pdf = folder.newFile(name);
        try (PDDocument document = new PDDocument()) {
            // Pages are blank PDPage objects of PDFBox's default size; only the page count matters
            // here.
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(pdf);
        }
        return pdf;
    }

    /** The page view inside PdfPreviewView, once its first page is shown. */
    private static View shownDocument(PdfPreviewActivity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.ysf_pdf_loading);
        // The loading view going GONE marks the first page as shown; after that the container's
        // first child is the page view.
        waitFor(activity.getWindow().getDecorView(), () -> loading.getVisibility() == View.GONE);
        return ((ViewGroup) activity.findViewById(R.id.ysf_pdf_document_container)).getChildAt(0);
    }

    /** Runs the main looper and draws frames of the screen, as the display would, until the condition holds. */
    static void waitFor(View root, BooleanSupplier condition) throws InterruptedException {
        // Before layout the root can be 0 wide or high, and Bitmap.createBitmap rejects a zero
        // size, hence the minimum of 1.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // At most 500 rounds with a 20 ms sleep each, about 10 seconds, before the final assert
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(frame));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void rendersPagesOfRealPdf() throws Exception {
        PdfPreviewActivity activity = open(pdf("report.pdf", 2));
        // The title is the file's name taken from its path.
        assertEquals("report.pdf", activity.getTitle().toString());
        shownDocument(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.ysf_pdf_error_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ysf_pdf_preview).getVisibility());
    }

    @Test
    public void zoomAndScrollPositionSurviveRecreation() throws Exception {
        ActivityController<PdfPreviewActivity> controller = start(pdf("long.pdf", 4));
        View document = shownDocument(controller.get());
        // Before any gesture the page fits the width, so there is no horizontal scrolling.
        assertFalse(document.canScrollHorizontally(1));
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs at (0,0), 100 ms apart (at time, +100, +200 and +300), form a double
        // tap, which the test expects to zoom in so that the page scrolls sideways.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            document.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, actions[i], 0F, 0F, 0));
        }
        assertTrue(document.canScrollHorizontally(1));
        assertFalse(document.canScrollVertically(-1));
        // The page starts at the top, and the accessibility scroll-forward action moves it down,
        // which makes scrolling back up possible.
        document.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        assertTrue(document.canScrollVertically(-1));

        // recreate() destroys and rebuilds the activity through saved state, so the load is
        // awaited again before the zoom and scroll position are checked.
        View restored = shownDocument(controller.recreate().get());
        assertTrue(restored.canScrollHorizontally(1));
        assertTrue(restored.canScrollVertically(-1));
    }

    @Test
    public void brokenFileShowsErrorPanelAndOpensWithOtherApp() throws Exception {
        File broken = folder.newFile("notes.pdf");
        // The bytes are not a PDF, so loading ends in the error panel instead of the preview.
        Files.write(broken.toPath(), "not a pdf".getBytes());
        PdfPreviewActivity activity = open(broken);
        View panel = activity.findViewById(R.id.ysf_pdf_error_panel);
        waitFor(activity.getWindow().getDecorView(), () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ysf_pdf_preview).getVisibility());
        activity.findViewById(R.id.ysf_pdf_open_external).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The activity starts a chooser, and the wrapped ACTION_VIEW intent is checked.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("not a pdf", new String(in.readAllBytes()));
        }
    }

    @Test
    public void canPreviewOnlyPdfNames() {
        // The ".pdf" ending is matched without regard to case and must be the end of the name;
        // null gives false rather than throwing.
        assertTrue(PdfPreviewActivity.canPreview("Report.PDF"));
        assertFalse(PdfPreviewActivity.canPreview("report.pdf.zip"));
        assertFalse(PdfPreviewActivity.canPreview(null));
    }
}
