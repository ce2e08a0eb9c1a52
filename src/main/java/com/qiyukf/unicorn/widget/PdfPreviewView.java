/*
 * Shows a PDF file as a vertical stack of pages that can be zoomed and panned, inside a frame
 * layout with a loading indicator. load opens the file on a single background thread, reads every
 * page size and posts the size arrays to the inner document view on the main thread. Each draw of
 * that view works out which pages are visible and what bitmap size each one needs. The outer view
 * then renders one page at a time on the executor and posts the bitmap back, which triggers the
 * next render until every visible page has a bitmap of the requested size. A revision counter
 * shared between the two threads lets stale renders be dropped, and reading position and zoom
 * survive recreation through SavedState.
 */
package com.qiyukf.unicorn.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.qiyukf.module.log.base.AbsUnicornLog;
import com.qiyukf.unicorn.R;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfPreviewView extends FrameLayout {
    private static final String TAG = "PdfPreviewView";
    /**
     * 限制单页位图的渲染像素量。
     */
    private static final int MAX_RENDER_PIXELS = 2048 * 1024;
    /** 渲染位图的最大边长。 */
    private static final int MAX_RENDER_EDGE = 2048;
    /**
     * Upper bound for pinch, double tap and restored zoom; the lower bound is 1, so pages never
     * get narrower than the viewport allows.
     */
    private static final float MAX_ZOOM = 4F;

    /**
     * Results from background tasks are posted through this handler, so the document view's fields
     * are only touched on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DocumentView documentView;
    private final View loadingView;

    /**
     * Opened, used and closed only by tasks running on the executor thread.
     */
    private PdfRenderer renderer;
    /**
     * Non-null once load has been called. Because it is single-threaded, tasks run in submission
     * order and only one page is open at a time.
     */
    private ExecutorService executor;
    private Listener listener;
    /**
     * Volatile because the background tasks read it to stop early after release.
     */
    private volatile boolean released;
    /**
     * Main-thread flag that allows at most one render task in flight. deliverPage clears it. It
     * stays set after a failed render, so no further page is queued.
     */
    private boolean renderingPage;

    public PdfPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.ysf_view_pdf_preview, this);
        documentView = new DocumentView(context);
        documentView.setContentDescription(getResources().getString(R.string.ysf_activity_file_download));
        FrameLayout documentContainer = findViewById(R.id.ysf_pdf_document_container);
        documentContainer.addView(documentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = findViewById(R.id.ysf_pdf_loading);
    }

    /** 在后台线程打开 PDF 并读取各页尺寸。 */
    public void load(String filePath) {
        // A second call is ignored once an executor exists, as is any call after release, so a
        // view opens at most one file.
        if (released || executor != null) {
            return;
        }
        // The indicator stays visible until deliverPage accepts the first rendered page.
        loadingView.setVisibility(VISIBLE);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (released) return;
                File file = new File(filePath);
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // If the constructor throws, renderer stays null and the descriptor is closed
                // here. Otherwise the descriptor is left open for the renderer.
                try {
                    renderer = new PdfRenderer(descriptor);
                } finally {
                    if (renderer == null) {
                        descriptor.close();
                    }
                }
                int pageCount = renderer.getPageCount();
                // An empty document ends in the same failure path as a corrupt one: the renderer
                // is closed and the listener is told.
                if (pageCount <= 0) {
                    throw new IOException("PDF contains no pages");
                }
                int[] widths = new int[pageCount];
                int[] heights = new int[pageCount];
                for (int index = 0; index < pageCount; index++) {
                    // Checked between pages, so a long document stops opening pages soon after
                    // release.
                    if (released) return;
                    PdfRenderer.Page page = renderer.openPage(index);
                    try {
                        widths[index] = page.getWidth();
                        heights[index] = page.getHeight();
                        // 渲染前验证每个页面的尺寸。
                        if (widths[index] <= 0 || heights[index] <= 0) {
                            throw new IOException("Invalid PDF page dimensions");
                        }
                    } finally {
                        page.close();
                    }
                }
                // The size arrays are handed over on the main thread. Layout waits there until the
                // view has a size.
                mainHandler.post(() -> {
                    if (!released) documentView.setDocument(widths, heights);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                reportFailure(e);
            }
        });
    }

    /**
     * Safe to call twice; only the first call acts. Clearing the listener means no failure
     * callback arrives after release.
     */
    public void release() {
        if (released) return;
        released = true;
        listener = null;
        documentView.scroller.abortAnimation();
        documentView.pages.evictAll();
        documentView.requestedPages.clear();
        documentView.invalidate();
        if (executor != null) {
            // Closing is queued behind any task already on the single thread, so the renderer is
            // not closed while a page is open. shutdown then lets queued tasks finish but accepts
            // no new ones.
            executor.execute(this::closeRenderer);
            executor.shutdown();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 当 PDF 损坏或打开时解码内存不足时接收通知。 */
    public interface Listener {
        void onPreviewFailed();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.page = documentView.currentPage();
        state.offset = documentView.pageOffset();
        // Before layout, zoom still holds its default, so a pending restored zoom is saved instead
        // and is not lost across a second recreation.
        state.zoom = documentView.hasDocument() ? documentView.zoom : documentView.restoredZoom;
        state.horizontal = documentView.horizontalOffset();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restoring may happen before or after the document has loaded. restoreReadingPosition
        // handles both cases.
        documentView.restoreReadingPosition(
                savedState.page, savedState.offset, savedState.zoom, savedState.horizontal);
    }

    private void closeRenderer() {
        if (renderer != null) {
            try {
                renderer.close();
            } catch (RuntimeException e) {
                AbsUnicornLog.e(TAG, "Unable to close PDF", e);
            } finally {
                // Cleared even when close throws, so a later call does nothing.
                renderer = null;
            }
        }
    }

    /**
     * A null bitmap means the worker skipped a stale request; only the flag is cleared and the
     * next request is picked. A bitmap that arrives after release, or whose request is no longer
     * current, is recycled because the cache will not own it.
     */
    private void deliverPage(RenderRequest request, Bitmap bitmap) {
        mainHandler.post(() -> {
            renderingPage = false;
            if (bitmap != null) {
                if (released || !documentView.acceptPage(request, bitmap)) {
                    bitmap.recycle();
                } else {
                    loadingView.setVisibility(GONE);
                }
            }
            if (!released) {
                documentView.invalidate();
                // Chains renders: each delivery starts the next one until nextRenderRequest finds
                // nothing missing.
                renderNextVisiblePage();
            }
        });
    }

    /**
     * NaN and infinities fall to min, so values read from a parcel stay usable. For example,
     * finiteClamp(NaN, 1, 4) is 1 and finiteClamp(7, 1, 4) is 4.
     */
    private static float finiteClamp(float value, float min, float max) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return min;
        return Math.max(min, Math.min(value, max));
    }

    private void renderNextVisiblePage() {
        // Paused while a pinch is in progress. onScaleEnd invalidates, and the next draw resumes
        // rendering at the final zoom.
        if (released || renderingPage || documentView.scaleDetector.isInProgress()) return;
        RenderRequest request = documentView.nextRenderRequest();
        if (request == null) return;
        renderingPage = true;
        // Captured now so the worker can tell whether the visible requests were replaced while the
        // task was queued.
        int revision = documentView.requestRevision;
        executor.execute(() -> renderPage(request, revision));
    }

    private void renderPage(RenderRequest request, int revision) {
        Bitmap bitmap = null;
        try {
            if (released) return;
            // A stale request is still reported with a null bitmap, so the main thread clears
            // renderingPage and moves on to a current request.
            if (revision != documentView.requestRevision) {
                deliverPage(request, null);
                return;
            }
            // PdfRenderer 同一时间只允许打开一个页面，单线程执行器保证了这一点。
            PdfRenderer.Page page = renderer.openPage(request.page);
            try {
                if (released) return;
                // Checked again after openPage, since the requests may have changed while the page
                // was opening.
                if (revision != documentView.requestRevision) {
                    deliverPage(request, null);
                    return;
                }
                // The size was already capped in onDraw by edge length and by the cache share per
                // page.
                bitmap = Bitmap.createBitmap(request.width, request.height, Bitmap.Config.ARGB_8888);
                // 先以白色填充背景。
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                page.close();
            }
            // Ownership passes to deliverPage; nulling the local keeps the finally block from
            // recycling a delivered bitmap.
            Bitmap rendered = bitmap;
            bitmap = null;
            deliverPage(request, rendered);
        } catch (RuntimeException | OutOfMemoryError e) {
            reportFailure(e);
        } finally {
            // Recycles a bitmap that was allocated but never delivered because rendering threw.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Called only from executor tasks, so the renderer is closed on its own thread. The listener
     * is read later on the main thread, after release may have cleared it.
     */
    private void reportFailure(Throwable e) {
        AbsUnicornLog.e(TAG, "Unable to preview PDF", e);
        closeRenderer();
        mainHandler.post(() -> {
            if (!released && listener != null) listener.onPreviewFailed();
        });
    }

    /**
     * Page geometry is kept in unzoomed content units: pages fill the viewport width minus a gap
     * on each side. scrollX and scrollY are in zoomed pixels, so the content y at the top edge is
     * scrollY / zoom.
     */
    private class DocumentView extends View {
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint paperPaint = new Paint();
        private final RectF pageBounds = new RectF();
        private final float pageGap;
        /**
         * One eighth of the heap, clamped to 4–24 MiB. For example, a 256 MiB heap gives 32 MiB,
         * clamped to 24; a 16 MiB heap gives 2 MiB, raised to 4.
         */
        private final int cacheBytes;
        /**
         * Keyed by page index and sized in bytes, so the budget counts pixels rather than pages.
         */
        private final LruCache<Integer, Bitmap> pages;
        /**
         * The visible pages from the last draw, in page order, each with its target bitmap size.
         * The map is replaced as a whole whenever any entry changes.
         */
        private final LinkedHashMap<Integer, RenderRequest> requestedPages = new LinkedHashMap<>();
        private final OverScroller scroller;
        private final GestureDetector gestureDetector;
        private final ScaleGestureDetector scaleDetector;
        private int[] widths;
        private int[] heights;
        /**
         * Top of each page in unzoomed content units. The first page starts one gap below zero.
         */
        private float[] pageTops;
        private float[] pageHeights;
        private float documentHeight;
        private float zoom = 1F;
        private float scrollX;
        private float scrollY;
        private int viewportWidth;
        private int viewportHeight;
        private boolean multiTouchGesture;
        private boolean hasMultiTouchFocus;
        /**
         * Bumped on the main thread each time requestedPages is replaced or cleared; the worker
         * compares it against the value it captured.
         */
        private volatile int requestRevision;
        private float lastTouchFocusX;
        private float lastTouchFocusY;
        /**
         * The pending position, applied on the next layout. While no document is laid out, it is
         * also what gets saved.
         */
        private int restoredPage;
        private float restoredOffset;
        private float restoredZoom = 1F;
        private float restoredHorizontal;

        DocumentView(Context context) {
            super(context);
            setFocusable(true);
            // An 8 dp gap, converted to pixels.
            pageGap = 8F * getResources().getDisplayMetrics().density;
            cacheBytes = (int) Math.max(4L * 1024 * 1024,
                    Math.min(24L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8L));
            pages = new LruCache<Integer, Bitmap>(cacheBytes) {
                @Override
                protected int sizeOf(Integer key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            paperPaint.setColor(Color.WHITE);
            scroller = new OverScroller(context);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    scroller.abortAnimation();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
                    // Only single-pointer drags scroll here; with more fingers down,
                    // panWithMultiplePointers moves the view.
                    if (end.getPointerCount() != 1 || scaleDetector.isInProgress()) return true;
                    // The distances are old position minus new, so adding them moves the content
                    // with the finger.
                    scrollX += distanceX;
                    scrollY += distanceY;
                    viewportChanged();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    if (multiTouchGesture || scaleDetector.isInProgress()) return false;
                    // The fling range matches the scroll range. scrollLimit rounds it up and caps
                    // it to fit an int.
                    scroller.fling(Math.round(scrollX), Math.round(scrollY), (int) -velocityX, (int) -velocityY,
                            0, scrollLimit(maxScrollX()), 0, scrollLimit(maxScrollY()));
                    postInvalidateOnAnimation();
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return performClick();
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    if (!multiTouchGesture) {
                        // Toggles the zoom: any zoom above 1 goes back to 1, otherwise to 2.5,
                        // anchored at the tapped point.
                        setZoom(zoom > 1F ? 1F : 2.5F, event.getX(), event.getY());
                    }
                    return true;
                }
            });
            gestureDetector.setIsLongpressEnabled(false);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Marks the whole gesture as multi-touch, so fling and double tap are ignored
                    // until the next ACTION_DOWN resets it.
                    multiTouchGesture = true;
                    scroller.abortAnimation();
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    setZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    invalidate();
                }
            });
            // Turns off the double-tap-and-drag zoom, leaving double taps to onDoubleTap.
            scaleDetector.setQuickScaleEnabled(false);
        }

        void setDocument(int[] pageWidths, int[] pageHeights) {
            widths = pageWidths;
            heights = pageHeights;
            // A saved page beyond the end is clamped; for example, page 9 in a 3-page document
            // becomes page 2.
            restoredPage = Math.min(restoredPage, widths.length - 1);
            // Without a size yet, layout waits for onSizeChanged.
            if (viewportWidth > 0 && viewportHeight > 0) layoutDocument();
        }

        void restoreReadingPosition(int page, float offset, float savedZoom, float horizontal) {
            // Values may come from a parcel, so each one is clamped: a negative page becomes 0,
            // offsets go into 0..1 and zoom into 1..MAX_ZOOM.
            restoredPage = Math.max(0, page);
            restoredOffset = finiteClamp(offset, 0F, 1F);
            restoredZoom = finiteClamp(savedZoom, 1F, MAX_ZOOM);
            restoredHorizontal = finiteClamp(horizontal, 0F, 1F);
            if (widths == null) return;
            restoredPage = Math.min(restoredPage, widths.length - 1);
            if (viewportWidth > 0 && viewportHeight > 0) {
                scroller.abortAnimation();
                layoutDocument();
            }
        }

        boolean hasDocument() {
            // True only after the page sizes are known, the view has a size and layoutDocument has
            // run.
            return widths != null && pageTops != null && viewportWidth > 0 && viewportHeight > 0;
        }

        boolean acceptPage(RenderRequest request, Bitmap bitmap) {
            RenderRequest current = requestedPages.get(request.page);
            // Accepted only if the bitmap matches the current request for that page exactly.
            // Otherwise the caller recycles it. Adding a bitmap may evict older pages from the
            // cache.
            if (!request.matches(current)) return false;
            pages.put(request.page, bitmap);
            return true;
        }

        /**
         * Returns the first visible page, in page order, whose cached bitmap is missing or has a
         * different size. A bitmap of the old size is still drawn, stretched, until its
         * replacement arrives.
         */
        RenderRequest nextRenderRequest() {
            for (RenderRequest request : requestedPages.values()) {
                Bitmap bitmap = pages.get(request.page);
                if (bitmap == null || bitmap.getWidth() != request.width
                        || bitmap.getHeight() != request.height) {
                    return request;
                }
            }
            return null;
        }

        int currentPage() {
            return hasDocument() ? pageAt(scrollY / zoom) : restoredPage;
        }

        float pageOffset() {
            if (!hasDocument()) return restoredOffset;
            int page = currentPage();
            // The fraction of the page above the top edge. For example, with a page top of 100, a
            // height of 400 and a content y of 300, the result is 0.5.
            return finiteClamp((scrollY / zoom - pageTops[page]) / pageHeights[page], 0F, 1F);
        }

        float horizontalOffset() {
            if (!hasDocument()) return restoredHorizontal;
            float range = maxScrollX();
            // Saved as a fraction of the horizontal range, so it still fits after the viewport
            // width changes. It is 0 at zoom 1, where there is no range.
            return range > 0F ? scrollX / range : 0F;
        }

        /**
         * Each page is scaled to the shared width, keeping its aspect ratio. For example, a
         * viewport of 1080 with a gap of 24 gives a page width of 1032, so a 612×792 page is 792 /
         * 612 × 1032 ≈ 1335.5 high.
         */
        private void layoutDocument() {
            float pageWidth = Math.max(1F, viewportWidth - pageGap * 2F);
            pageTops = new float[widths.length];
            pageHeights = new float[widths.length];
            float top = pageGap;
            for (int page = 0; page < widths.length; page++) {
                pageTops[page] = top;
                pageHeights[page] = heights[page] / (float) widths[page] * pageWidth;
                top += pageHeights[page] + pageGap;
            }
            documentHeight = top;
            zoom = restoredZoom;
            scrollY = (pageTops[restoredPage] + pageHeights[restoredPage] * restoredOffset) * zoom;
            // The exact start of the document maps to 0 rather than pageGap * zoom, so the top gap
            // stays visible.
            if (restoredPage == 0 && restoredOffset == 0F) scrollY = 0F;
            scrollX = maxScrollX() * restoredHorizontal;
            // The old target sizes no longer apply, so requests are dropped and the revision
            // bumped. The next draw builds new ones.
            requestedPages.clear();
            requestRevision++;
            viewportChanged();
        }

        /**
         * Keeps the content point under the focus fixed. For example, going from zoom 1 to 2 with
         * scrollY 0 and focusY 100 gives contentY 100, and scrollY becomes 200 - 100 = 100;
         * content y 100 stays at screen y 100.
         */
        private void setZoom(float requestedZoom, float focusX, float focusY) {
            float next = finiteClamp(requestedZoom, 1F, MAX_ZOOM);
            float contentX = scrollX + focusX;
            float contentY = scrollY + focusY;
            float previous = zoom;
            zoom = next;
            scrollX = contentX / previous * next - focusX;
            scrollY = contentY / previous * next - focusY;
            viewportChanged();
        }

        /**
         * Pans by the movement of the average position of all fingers. On ACTION_POINTER_UP the
         * lifting finger is left out. Only ACTION_MOVE events scroll; other events just record the
         * new focus, so the jump when a finger joins or leaves moves nothing.
         */
        private void panWithMultiplePointers(MotionEvent event) {
            int excludedPointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                    ? event.getActionIndex() : -1;
            int availablePointers = event.getPointerCount() - (excludedPointer >= 0 ? 1 : 0);
            if (availablePointers < 2) {
                hasMultiTouchFocus = false;
                return;
            }
            float focusX = 0F;
            float focusY = 0F;
            for (int index = 0; index < event.getPointerCount(); index++) {
                if (index == excludedPointer) continue;
                focusX += event.getX(index) / availablePointers;
                focusY += event.getY(index) / availablePointers;
            }
            if (hasMultiTouchFocus && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                scrollX += lastTouchFocusX - focusX;
                scrollY += lastTouchFocusY - focusY;
            }
            lastTouchFocusX = focusX;
            lastTouchFocusY = focusY;
            hasMultiTouchFocus = true;
        }

        /**
         * Every scroll change passes through here, which keeps both offsets within range before
         * redrawing.
         */
        private void viewportChanged() {
            scrollX = Math.max(0F, Math.min(scrollX, maxScrollX()));
            scrollY = Math.max(0F, Math.min(scrollY, maxScrollY()));
            invalidate();
        }

        /**
         * Binary search for the last page whose top is at or above y. A y in the top gap gives 0.
         * Rounding the middle up keeps the loop finite when high = low + 1. For example, tops [8,
         * 416, 824] with y 500 give 1.
         */
        private int pageAt(float y) {
            int low = 0;
            int high = pageTops.length - 1;
            while (low < high) {
                int middle = (low + high + 1) >>> 1;
                if (pageTops[middle] <= y) low = middle;
                else high = middle - 1;
            }
            return low;
        }

        private float maxScrollX() {
            // Zoomed width minus the viewport; for example, 1080 at 2× gives 1080.
            return Math.max(0F, viewportWidth * (zoom - 1F));
        }

        private float maxScrollY() {
            return Math.max(0F, documentHeight * zoom - viewportHeight);
        }

        @Override
        public boolean canScrollVertically(int direction) {
            if (!hasDocument()) return false;
            return direction < 0 ? scrollY > 0F : scrollY < maxScrollY();
        }

        @Override
        public boolean canScrollHorizontally(int direction) {
            if (!hasDocument()) return false;
            return direction < 0 ? scrollX > 0F : scrollX < maxScrollX();
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setScrollable(hasDocument());
            if (canScrollVertically(-1)) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            }
            if (canScrollVertically(1)) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            }
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    || action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                scroller.abortAnimation();
                // Each step moves 80% of the viewport height; viewportChanged clamps it at either
                // end.
                float distance = viewportHeight * 0.8F
                        * (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1F : -1F);
                scrollY += distance;
                viewportChanged();
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Captures the position under the old size first, so after rotation the same page and
            // offset are shown.
            if (hasDocument()) {
                restoredPage = currentPage();
                restoredOffset = pageOffset();
                restoredZoom = zoom;
                restoredHorizontal = horizontalOffset();
            }
            viewportWidth = width;
            viewportHeight = height;
            scroller.abortAnimation();
            if (widths != null && width > 0 && height > 0) layoutDocument();
        }

        @Override
        public void computeScroll() {
            // Moves the view while a fling runs, and keeps asking for frames until the scroller
            // finishes.
            if (released || !scroller.computeScrollOffset()) return;
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            viewportChanged();
            postInvalidateOnAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (released || !hasDocument()) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                multiTouchGesture = false;
                hasMultiTouchFocus = false;
                scroller.abortAnimation();
                // 防止父级拦截本视图的滚动和缩放手势。
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // A second finger marks the gesture as multi-touch and pans by the average position of
            // the fingers.
            if (event.getPointerCount() > 1) {
                multiTouchGesture = true;
                panWithMultiplePointers(event);
            }
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Multi-finger pans and pinch zooms change the scroll fields directly, so they are
            // clamped and redrawn here.
            if (event.getPointerCount() > 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                viewportChanged();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                hasMultiTouchFocus = false;
                // Hands interception back to the parent once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (released || !hasDocument()) return;
            float top = scrollY;
            float bottom = scrollY + viewportHeight;
            // First and last visible page, found from the content y of the top and bottom edges.
            int firstPage = pageAt(top / zoom);
            int lastPage = pageAt(bottom / zoom);
            int buffer = lastPage - firstPage;
            // Dividing the cache bytes by 4 turns them into ARGB_8888 pixels, and that count is
            // shared among the visible pages plus one. For example, 24 MiB gives 6,291,456 pixels;
            // with two pages visible, dividing by 3 gives 2,097,152, the same as
            // MAX_RENDER_PIXELS.
            int allocationCap = Math.min(MAX_RENDER_PIXELS, cacheBytes / 4 / (buffer + 2));
            LinkedHashMap<Integer, RenderRequest> nextRequests = new LinkedHashMap<>();
            canvas.save();
            canvas.translate(-scrollX, -scrollY);
            canvas.scale(zoom, zoom);
            float pageWidth = Math.max(1F, viewportWidth - pageGap * 2F);
            for (int page = firstPage; page <= lastPage; page++) {
                pageBounds.set(pageGap, pageTops[page], pageGap + pageWidth,
                        pageTops[page] + pageHeights[page]);
                canvas.drawRect(pageBounds, paperPaint);
                Bitmap bitmap = pages.get(page);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, pageBounds, bitmapPaint);
                // The target starts at the page's on-screen pixel width, then is capped by edge
                // length and by the pixel share. For example, a 612×792 page at width 1032 and
                // zoom 2 gives 3.37; the edge cap gives 2048 / 792 = 2.59, and the pixel cap gives
                // sqrt(2,097,152 / 484,704) = 2.08, so the bitmap is 1273×1647.
                double scale = pageWidth * zoom / widths[page];
                scale = Math.min(scale, MAX_RENDER_EDGE / (double) Math.max(widths[page], heights[page]));
                // 同时受缓存预算分摊到每页的像素数限制。
                scale = Math.min(scale, Math.sqrt(
                        Math.max(1, allocationCap) / ((double) widths[page] * heights[page])));
                nextRequests.put(page, new RenderRequest(page, Math.max(1, (int) (widths[page] * scale)),
                        Math.max(1, (int) (heights[page] * scale))));
            }
            canvas.restore();
            // Replaced, and the revision bumped, only when the visible set or any size changes. A
            // redraw with no change keeps in-flight work valid.
            boolean changed = nextRequests.size() != requestedPages.size();
            for (Map.Entry<Integer, RenderRequest> request : nextRequests.entrySet()) {
                changed |= !request.getValue().matches(requestedPages.get(request.getKey()));
            }
            if (changed) {
                requestRevision++;
                requestedPages.clear();
                requestedPages.putAll(nextRequests);
            }
            // Every draw starts the render chain, which does nothing if a render is already
            // running.
            renderNextVisiblePage();
        }
    }

    private static int scrollLimit(float value) {
        // Rounds up and caps at Integer.MAX_VALUE so a large zoomed height still fits
        // OverScroller's int bounds.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(value));
    }

    /**
     * A page index and target bitmap size. Two requests match only if all three fields are equal,
     * and never when the other is null.
     */
    private static class RenderRequest {
        final int page;
        final int width;
        final int height;

        RenderRequest(int page, int width, int height) {
            this.page = page;
            this.width = width;
            this.height = height;
        }

        boolean matches(RenderRequest other) {
            return other != null && page == other.page && width == other.width && height == other.height;
        }
    }

    /** 重新创建时保留 PDF 内的阅读位置和缩放。 */
    public static class SavedState extends BaseSavedState {
        /**
         * Page index, the fraction of that page above the top edge, zoom, and horizontal position
         * as a fraction of its range. The view clamps them again when restoring.
         */
        private int page;
        private float offset;
        private float zoom;
        private float horizontal;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private SavedState(Parcel in) {
            super(in);
            page = in.readInt();
            offset = in.readFloat();
            zoom = in.readFloat();
            horizontal = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(page);
            dest.writeFloat(offset);
            dest.writeFloat(zoom);
            dest.writeFloat(horizontal);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
