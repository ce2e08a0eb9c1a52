package com.qiyukf.unicorn.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PdfPreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PdfPreviewActivity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class)
                .putExtra("file_path", file.getPath());
        return Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
    }

    /** Runs the main looper and draws frames of the screen, as the display would, until the condition holds. */
    static void waitFor(View root, BooleanSupplier condition) throws InterruptedException {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(frame));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void rendersPagesOfRealPdf() throws Exception {
        File pdf = folder.newFile("report.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PdfPreviewActivity activity = open(pdf);
        assertEquals("report.pdf", activity.getTitle().toString());
        View loading = activity.findViewById(R.id.ysf_pdf_loading);
        waitFor(activity.getWindow().getDecorView(), () -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.ysf_pdf_error_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ysf_pdf_preview).getVisibility());
    }

    @Test
    public void brokenFileShowsErrorPanelAndOpensWithOtherApp() throws Exception {
        File broken = folder.newFile("notes.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        PdfPreviewActivity activity = open(broken);
        View panel = activity.findViewById(R.id.ysf_pdf_error_panel);
        waitFor(activity.getWindow().getDecorView(), () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ysf_pdf_preview).getVisibility());
        activity.findViewById(R.id.ysf_pdf_open_external).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(broken.getPath(), view.getData().getPath());
    }

    @Test
    public void canPreviewOnlyPdfNames() {
        assertTrue(PdfPreviewActivity.canPreview("Report.PDF"));
        assertFalse(PdfPreviewActivity.canPreview("report.pdf.zip"));
        assertFalse(PdfPreviewActivity.canPreview(null));
    }
}
