/*
 * Shows decoded video frames on a SurfaceHolder, either one channel or a grid of 4, 9 or 16 cells.
 * An inner SyncTimer thread takes frames from a BlockingQueue and asks SyncManager how long to
 * wait before each one. It then either publishes the frame into bmdata and sleeps for that time,
 * or drops it. The draw thread runs run(): makeScreen composes every cell, label and zoom step
 * into the offscreen bitmap frame, and doDraw copies that bitmap to the surface. Zoom and pan
 * state is shared: doScaleCanvas stores a pending ratio, makeScreen applies it, and the panning
 * methods translate the same canvas. Call setDisplay and setHandler before startDraw, and stop
 * with setRunning(false).
 */
package com.melsalix.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.decoder.BitmapData;
import com.melsalix.stream.SyncManager;
import com.melsalix.util.icodecHeader.ITXCodecHeader;
import com.melsalix.utils.ByteUtils;
import com.melsalix.utils.CovertConfigure;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

/**
 * Runnable for the draw thread; the nested SyncTimer thread feeds it through the bmdata field.
 */
public class VideoDrawer implements Runnable {
    static final String name = VideoDrawer.class.getSimpleName();
    static final boolean USE_DEBUG = false;
    private static final int ALIGN_BOTTOM = 1;
    private static final int ALIGN_TOP = 2;
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_RIGHT = 8;
    private static final int MIN_BUFFER = 3;
    public SyncTimer timer;
    /**
     * One flag per channel, 1 while that channel's cell showed a video frame in the last
     * composition, 0 while it showed a placeholder or background; the array has 16 entries.
     */
    public Integer[] videoPlaying;
    public SyncManager mSyncManager;
    public final int MODE_NORMAL = 0;
    public final int MODE_ZOOM = 1;
    public final int MODE_ZOOM_DONT_CHANGE_CHANNEL = 2;
    public final int MODE_TOUCHING_END = 3;
    public final int MODE_TOUCHING = 4;
    public boolean progressbarIsShown = false;
    /**
     * Switches between MODE_NORMAL, where cells get labels and the canvas state is restored after
     * each cell, and the zoom and touch modes, where labels are skipped and the transform is kept.
     */
    public int mode = MODE_NORMAL;
    /**
     * Pending zoom step that doScaleCanvas sets and makeScreen applies; 1 means no step is
     * pending.
     */
    public float ratio = 1;
    /**
     * On-screen size of the zoomed picture in pixels; the starting value 1 marks it unset, and the
     * first makeScreen replaces it with the canvas size, so viewSizeX / canvas width is the
     * current zoom.
     */
    public float viewSizeX = 1;
    public float viewSizeY = 1;
    /**
     * Pivot of the next scale step; makeScreen moves it to an edge when that edge shows only
     * background.
     */
    public float viewCenterX = 1;
    public float viewCenterY = 1;
    public Handler mHandler = null;
    public boolean touchingFlag = false;
    public Context mContext;
    /**
     * Makes sure globalCanvas.save() runs only once until a restore in normal mode sets the flag
     * again, so saves don't pile up on the canvas stack while zoomed.
     */
    boolean saveflag = true;
    /**
     * Scaled with each zoom step and set back to 0 on reset; nothing in this class reads it for
     * drawing.
     */
    double currentCanvasPositionX = 0;
    double currentCanvasPositionY = 0;
    boolean panning_init_flag = true;
    private Bitmap noSignalBitmap;
    private Bitmap covertBitmap;
    private SurfaceHolder mHolder;
    /**
     * Source of decoded frames; SyncTimer polls until this is set, so it may be supplied after
     * startDraw.
     */
    private BlockingQueue<BitmapData> queue;
    private Thread thread;
    Calendar cal;
    /**
     * Frame most recently released by SyncTimer; while it is null the draw loop only sleeps, so
     * its first assignment starts composition.
     */
    private BitmapData bmdata;
    private Canvas globalCanvas;
    private Paint p_chId, p_time;
    private boolean bFpsDraw = false;
    private boolean bResolutionDraw = false;
    private int curCh = 0;
    /**
     * Latest frame for each channel, indexed by channel id; cells draw from here, so a channel
     * keeps its last picture until a newer frame replaces it.
     */
    private BitmapData bmdataBuf[] = null;
    private int displayCnt = 1;
    /**
     * Formatted time of the last frame drawn for each channel.
     */
    private String timeStamp[] = null;
    private boolean isRunning = true;
    /**
     * Offscreen ARGB bitmap that makeScreen composes into; makeScreen also reads its pixels to
     * find background around a zoomed picture.
     */
    private Bitmap frame;
    private FpsTracker fpsTracker[] = null;
    /**
     * Product of all zoom steps applied since the last reset; makeScreen refuses a step that would
     * take it above 4.05.
     */
    private double totalRatio = 1;
    /**
     * While false, SyncTimer leaves the queue alone and the screen keeps its last picture.
     */
    private boolean mbDraw = true;
    private boolean useSync;

    public VideoDrawer(Context context) {
        this(context, true);
    }

    /**
     * With a null context init is skipped, so the channel buffers and placeholder bitmaps stay
     * unallocated until init is called directly.
     */
    public VideoDrawer(Context context, boolean useSyncTime) {
        mContext = context;
        useSync = useSyncTime;
        // SyncTimer reads mSyncManager without a null check.
        this.mSyncManager = SyncManager.getSyncManager();
        if (mContext != null) {
            init();
        }
    }

    /**
     * Sizes the channel buffers from ITX.infoDVRChannel as it is at call time; call it again if
     * the channel count changes.
     */
    public void init() {
        bmdataBuf = new BitmapData[ITX.infoDVRChannel];
        fpsTracker = new FpsTracker[ITX.infoDVRChannel];
        for (int i = 0; i < fpsTracker.length; i++) {
            fpsTracker[i] = new FpsTracker();
        }
        timeStamp = new String[ITX.infoDVRChannel];
        // Placeholders are drawn once at 800x480 and scaled into each cell when used.
        noSignalBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
        covertBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(noSignalBitmap);
        c.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        paint.setColor(Color.WHITE);
        c.drawText("NO SIGNAL", noSignalBitmap.getWidth() / 2 - 90, noSignalBitmap.getHeight() / 2, paint);
        c.setBitmap(covertBitmap);
        c.drawColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        paint.setColor(Color.WHITE);
        // Picks the covert placeholder's text: "COVERT" when CovertConfigure.disp is "1",
        // otherwise the same text as the no-signal bitmap.
        if (CovertConfigure.disp.equals("1")) {
            c.drawText("COVERT", covertBitmap.getWidth() / 2 - 70, covertBitmap.getHeight() / 2, paint);
        } else {
            c.drawText("NO SIGNAL", covertBitmap.getWidth() / 2 - 90, covertBitmap.getHeight() / 2, paint);
        }
        // Sized to 16 whatever the channel count, matching the grid's largest layout.
        videoPlaying = new Integer[16];
        for (int i = 0; i < 16; i++) {
            videoPlaying[i] = 0;
        }
    }

    public void SetDraw(boolean enable) {
        mbDraw = enable;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Draw loop: builds the offscreen canvas, starts SyncTimer, then composes and posts a frame on
     * each pass until setRunning(false) clears isRunning.
     */
    @Override
    public void run() {
        initScreen();
        // A new SyncTimer is created on each run, so the timer field always refers to the thread
        // feeding this loop.
        timer = new SyncTimer();
        timer.start();
        isRunning = true;
        while (isRunning) {
            Canvas c = null;
            try {
                if (bmdata != null) {
                    // lockCanvas can return null, for example before the surface exists; the pass
                    // is then skipped and nothing is posted.
                    c = mHolder.lockCanvas();
                    synchronized (mHolder) {
                        if (c != null) {
                            // Holding the frame's monitor while composing keeps SyncTimer from
                            // swapping bmdata in the middle of makeScreen.
                            synchronized (bmdata) {
                                makeScreen();
                            }
                            doDraw(c, frame);
                        }
                    }
                } else {
                    // Until the first frame arrives the loop polls every millisecond rather than
                    // locking the surface.
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally releases the locked surface even when makeScreen throws, so
                // the next lockCanvas doesn't fail.
                if (c != null) {
                    mHolder.unlockCanvasAndPost(c);
                }
            }
        }
        // The offscreen bitmap is recycled only after the loop has ended, when no further
        // composition can touch it.
        if (isRunning == false) {
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        }
    }

    private int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Pacing thread: for each queued frame it asks SyncManager for a delay, then shows the frame
     * and sleeps for that time, or drops it.
     */
    public class SyncTimer extends Thread {

        boolean bThreadRun = true;
        int frameDropCount = 0;
        /**
         * checkDropFrame is kept between 0 and this value; it rises by one every fifth shown frame
         * and falls by one on each dropped or very late frame, and it is only logged.
         */
        final int MAXVALUE_FOR_CHECKFRAME = 50;
        int checkDropFrame = MAXVALUE_FOR_CHECKFRAME;
        int flagForcheckDropFrame = 0;

        public void run() {
            super.run();
            try {
                // Waits in 200 ms steps for setQueue; if bThreadRun is cleared during the wait,
                // the main loop below is skipped too.
                while (queue == null) {
                    sleep(200);
                    if (bThreadRun == false) break;
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Marks the next frame as the first, which resets SyncManager's timing base.
            mSyncManager.setIsFirstFrame(true);
            while (bThreadRun) {
                try {
                    // While drawing is disabled nothing is taken, so frames pile up in the queue.
                    if (!mbDraw) {
                        sleep(1);
                        continue;
                    }
                    // take() blocks until a frame arrives, so a cleared bThreadRun is only seen
                    // after it returns, or once setRunning(false) interrupts it.
                    BitmapData bmdata = queue.take();
                    if (bmdata == null) {
                        continue;
                    }
                    // The first frame is published at once so the draw loop has an object to lock
                    // and starts composing.
                    if (VideoDrawer.this.bmdata == null) {
                        VideoDrawer.this.bmdata = bmdata;
                    }
                    // Frames flagged as not to draw are discarded without asking SyncManager for a
                    // delay.
                    if (!bmdata.isToDraw()) {
                        sleep(1);
                        continue;
                    }
                    // The delay depends on the frame header, the number of grid cells and whether
                    // only I-frames are played.
                    int sleepTime = mSyncManager.getDelayTime(bmdata.getItxHeader(), ITX.current_view_cnt, ITX.isIframeOnly);
                    // A delay above 5 s resets the timing base, and setting sleepTime to 0 sends
                    // the frame down the drop branch below.
                    if (sleepTime > 5000) {
                        mSyncManager.setIsFirstFrame(true);
                        if (checkDropFrame > 0) {
                            checkDropFrame--;
                            Log.d("checkdropframe", "" + checkDropFrame);
                        }
                        sleepTime = 0;
                    }
                    // When the counter reaches 0 it restarts at 10 rather than staying at the
                    // bottom.
                    if (checkDropFrame == 0)
                        checkDropFrame = 10;

                    // Only a delay strictly between 0 and 3000 ms shows the frame; 0, negative
                    // values and 3000 ms or more count as drops.
                    if ((sleepTime > 0 && sleepTime < 3000)) {
                        // The lock is taken on the frame the field holds before the swap, the same
                        // object the draw thread locks while composing.
                        synchronized (VideoDrawer.this.bmdata) {
                            VideoDrawer.this.bmdata = bmdata;
                            ITXCodecHeader mbHeader = VideoDrawer.this.bmdata.getItxHeader();
                            // getSubSec is a signed byte read as unsigned, and each step is 5 ms:
                            // for example -56 becomes 200, which adds 1000 ms to the seconds value
                            // times 1000.
                            int subsec = mbHeader.getSubSec() < 0 ? 256 + mbHeader.getSubSec() : mbHeader.getSubSec();
                            ITX.lastVideoTimestamp = mbHeader.getTimeStamp() * 1000L + subsec * 5L;
                        }
                        frameDropCount = 0;
                        flagForcheckDropFrame++;
                        if ((checkDropFrame < MAXVALUE_FOR_CHECKFRAME) && (flagForcheckDropFrame % 5 == 0))
                            checkDropFrame++;
                        // In play mode 1 without buffering the computed delay is replaced by 1 ms,
                        // so frames are shown as fast as they arrive.
                        if (!ITX.doBuffering && ITX.play_mode == 1) {
                            sleepTime = 1;
                        }
                        sleep(sleepTime);
                    } else {
                        // A dropped frame is never published, so the screen keeps showing the
                        // previous frame.
                        frameDropCount++;
                        if (checkDropFrame > 0)
                            checkDropFrame--;
                        // More than 10 drops in a row reset the timing base; one shown frame sets
                        // the count back to 0.
                        if (frameDropCount > 10) {
                            mSyncManager.setIsFirstFrame(true);
                            frameDropCount = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(name, "thread dead");
        }
    }


    /**
     * Reuses an existing frame bitmap, so its size stays as it was at the first call even if
     * ITX.newWidth or ITX.newHeight change later.
     */
    private void initScreen() {
        if (frame == null) {
            Log.d(name, "Canvas Size Width [" + ITX.newWidth + "], Height [" + ITX.newHeight + "]");
            frame = Bitmap.createBitmap(ITX.newWidth, ITX.newHeight, Bitmap.Config.ARGB_8888);
        }
        globalCanvas = new Canvas(frame);
        p_chId = new Paint();
        p_time = new Paint();
        p_chId.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Composes one screen into frame: stores the newest frame in its channel slot, then fills each
     * grid cell with video or a placeholder, applies pending zoom, re-anchors a zoomed picture and
     * draws labels.
     */
    private void makeScreen() {
        // This colour, read back as 0xff010101, lets the pixel checks below tell background from
        // video, which is rarely exactly this value.
        globalCanvas.drawColor(Color.rgb(0x01, 0x01, 0x01));

        // The first pass replaces the unset value 1 with the canvas size, which is the unzoomed
        // size.
        if (globalCanvas != null && viewSizeX == 1) {
            viewSizeX = globalCanvas.getWidth();
            viewSizeY = globalCanvas.getHeight();
        }

        if (ITX.current_view_cnt == 1) {
            p_chId.setTextSize(convertDpToPx(16));
            p_time.setTextSize(convertDpToPx(16));
        } else {
            p_chId.setTextSize(convertDpToPx(10));
            p_time.setTextSize(convertDpToPx(10));
        }

        // displayCnt is the side of the square grid: 4 cells give 2x2 and 16 give 4x4; any other
        // count falls back to a single cell.
        switch (ITX.current_view_cnt) {
            case 1:
                displayCnt = 1;
                break;
            case 4:
                displayCnt = 2;
                break;
            case 9:
                displayCnt = 3;
                break;
            case 16:
                displayCnt = 4;
                break;
            default:
                displayCnt = 1;
                break;
        }
        int nCh = ITX.currentViewChannel - 1;
        // With integer division each cell gets the same size; for example a 1280-pixel width with
        // displayCnt 3 gives cells 426 wide, and the leftover pixels stay background.
        int dispW = ITX.newWidth / displayCnt;
        int dispH = ITX.newHeight / displayCnt;
        Rect dst, src;
        int w, h;

        if (bmdataBuf == null) {
            if (ITX.infoDVRChannel > 0)
                bmdataBuf = new BitmapData[ITX.infoDVRChannel];
        }

        // Only the frame SyncTimer last published is stored on this pass; other channels keep
        // their older frames.
        if (bmdata != null) {
            nCh = bmdata.getItxHeader().getChannelId();
            bmdataBuf[nCh] = bmdata;
            // On the first stored frame the handler is told with message what = 1, and the flag
            // stops it from being sent again.
            if (progressbarIsShown) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.arg2 = 0;
                msg.obj = null;
                mHandler.sendMessage(msg);
                progressbarIsShown = false;
            }
        }
        // Cells are filled from the selected channel onward: with currentViewChannel 5 in a 2x2
        // grid, the cells show channel indexes 4, 5, 6 and 7.
        nCh = ITX.currentViewChannel - 1;

        for (int i = 0; i < displayCnt; i++) {
            int y = i * dispH;
            for (int j = 0; j < displayCnt; j++) {
                // A cell is filled only if its index is below the channel count and the channel
                // index is below 16; other cells stay background.
                if ((displayCnt * i + j) < ITX.infoDVRChannel && nCh < 16) {
                    boolean bShowCover = true;
                    int x = j * dispW;
                    if (nCh > 15) {
                        nCh = nCh + 1;
                        continue;
                    } else {
                        if (nCh <= 15) {
                            // With no login group the cell is covered unless the model name
                            // matches one of the listed patterns; with a login group it follows
                            // video loss in play mode 1, otherwise CovertConfigure.
                            if (ITX.loginGroup == null) {
                                if (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]*", ITX.infoModel) ||
                                        Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]*", ITX.infoModel) ||
                                        Pattern.matches(".*SNF.*", ITX.infoModel) ||
                                        Pattern.matches(".*OTM.*", ITX.infoModel)) {
                                    bShowCover = false;
                                }
                            } else {
                                // Video loss in play mode 1 also clears the stored frame, so the
                                // channel doesn't go back to a stale picture later.
                                if (ITX.play_mode == 1 && ITX.actVloss[nCh].equals("1")) {
                                    bmdataBuf[nCh] = null;
                                    bShowCover = true;
                                } else
                                    bShowCover = CovertConfigure.getCovert(nCh);
                            }
                        }
                    }
                    // Video is drawn only when the channel isn't covered and has a stored frame;
                    // otherwise the placeholder branch runs.
                    if (!bShowCover && bmdataBuf[nCh] != null) {
                        videoPlaying[nCh] = 1;
                        w = bmdataBuf[nCh].getWidth();
                        h = bmdataBuf[nCh].getHeight();
                        long timeStamp;
                        int resolution = ByteUtils.unsignedByte(bmdataBuf[nCh].getItxHeader().getResolution());
                        // For these resolution codes only the top half of the bitmap becomes the
                        // source rectangle, and that half is stretched over the whole cell.
                        if (resolution == 4 || resolution == 20 || resolution == 134) {
                            h = h / 2;
                        }
                        src = new Rect(0, 0, w, h);
                        dst = new Rect(x, y, x + dispW, y + dispH);
                        // Saves the unzoomed state once so a restore in normal mode can go back to
                        // it.
                        if (saveflag) {
                            globalCanvas.save();
                            saveflag = false;
                        }
                        // Bitmap filtering is used only for small frames in single view on API 19
                        // and later; other cases draw without a Paint.
                        if (ITX.current_view_cnt == 1 && w < 640 && h < 360 && Build.VERSION.SDK_INT >= 19)
                            globalCanvas.drawBitmap(bmdataBuf[nCh].getBitmap(), src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
                        else
                            globalCanvas.drawBitmap(bmdataBuf[nCh].getBitmap(), src, dst, null);
                        // The view counts as normal while the zoomed width equals the canvas width
                        // and no touch is going on; otherwise the mode is zoom, which keeps the
                        // channel fixed.
                        if ((int) viewSizeX == globalCanvas.getWidth() && mode != MODE_TOUCHING) {
                            mode = MODE_NORMAL;
                            currentCanvasPositionX = 0;
                            currentCanvasPositionY = 0;
                        } else if (ratio == 1) {
                            mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;

                        }
                        // 0xff010101 is the background colour, so such pixels lie outside the drawn video
                        if (ITX.current_view_cnt == 1) {
                            // Zoom is handled only in single view and only when a step is pending
                            // or the picture is already zoomed.
                            if (totalRatio != 1 || ratio != 1) {
                                // A step that would leave the picture narrower than the canvas
                                // isn't applied; the view is reset instead.
                                if ((ratio * viewSizeX) / globalCanvas.getWidth() >= 1) {
                                    // If an edge shows background, the pivot moves to that edge so
                                    // the scale grows the picture away from the gap.
                                    if (frame.getPixel(1, globalCanvas.getHeight() / 2) == 0xff010101)
                                        viewCenterX = 0;
                                    if (frame.getPixel(globalCanvas.getWidth() - 1, globalCanvas.getHeight() / 2) == 0xff010101)
                                        viewCenterX = globalCanvas.getWidth();
                                    if (frame.getPixel(globalCanvas.getWidth() / 2, 1) == 0xff010101)
                                        viewCenterY = 0;
                                    if (frame.getPixel(globalCanvas.getWidth() / 2, globalCanvas.getHeight() - 1) == 0xff010101)
                                        viewCenterY = globalCanvas.getHeight();
                                    // For example, with totalRatio 2 a ratio of 1.5 gives 3 and is
                                    // applied, while 2.5 gives 5 and is refused, leaving ratio
                                    // pending.
                                    if ((totalRatio * ratio) <= 4.05) {
                                        globalCanvas.scale(ratio, ratio, viewCenterX, viewCenterY);
                                        currentCanvasPositionX *= ratio;
                                        currentCanvasPositionY *= ratio;
                                        viewSizeX *= ratio;
                                        viewSizeY *= ratio;
                                        totalRatio *= ratio;
                                        mHandler.sendEmptyMessage(251);
                                        ratio = 1;
                                    }
                                    mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;
                                } else if (viewSizeX != globalCanvas.getWidth()) {
                                    setDefaultScreen();
                                }
                            }
                        } else if (viewSizeX != globalCanvas.getWidth()) {
                            // In grid views any zoom left over from single view is undone.
                            setDefaultScreen();
                        }

                        // Message 251 is sent to the handler on every composed cell, whether or
                        // not the zoom changed.
                        mHandler.sendEmptyMessage(251);

                        // When no touch is going on, a zoomed single view is pulled back so no
                        // background gap stays at any edge.
                        if (!touchingFlag && ITX.current_view_cnt == 1) {
                            // All four corners showing background means the picture lies wholly
                            // inside the canvas, so the view is reset rather than shifted.
                            if (frame.getPixel(1, 1) == 0xff010101
                                    && frame.getPixel(globalCanvas.getWidth() - 1, 1) == 0xff010101
                                    && frame.getPixel(1, globalCanvas.getHeight() - 1) == 0xff010101
                                    && frame.getPixel(globalCanvas.getWidth() - 1, globalCanvas.getHeight() - 1) == 0xff010101) {
                                setDefaultScreen();
                            } else {
                                //Left Side
                                if (frame.getPixel(0, globalCanvas.getHeight() / 2) == 0xff010101) {
                                    // Scans the bottom row, and the top row if that finds nothing,
                                    // for the first video column; the gap is converted to canvas
                                    // units by canvas width / viewSizeX. For example, a 40-pixel
                                    // gap at 2x zoom on an 800-pixel canvas gives a translate of
                                    // -20.
                                    for (int left = 1; left < globalCanvas.getWidth(); left++) {
                                        if (frame.getPixel(left, globalCanvas.getHeight() - 1) != 0xff010101) {
                                            left = left - 1;
                                            globalCanvas.translate((left) * (-1) * globalCanvas.getWidth() / viewSizeX, 0);
                                            break;
                                        }
                                        // Reached only if the bottom row is background right
                                        // across.
                                        if (left == globalCanvas.getWidth() - 1) {
                                            for (int left2 = 1; left2 < globalCanvas.getWidth(); left2++) {
                                                if (frame.getPixel(left2, 0) != 0xff010101) {
                                                    left2 = left2 - 1;
                                                    globalCanvas.translate((left2) * (-1) * globalCanvas.getWidth() / viewSizeX, 0);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                //Right Side
                                if (frame.getPixel(globalCanvas.getWidth() - 1, globalCanvas.getHeight() / 2) == 0xff010101) {
                                    // Same as the left side, scanning from the right edge inward
                                    // and shifting right.
                                    for (int right = globalCanvas.getWidth() - 1; right > 0; right--) {
                                        if (frame.getPixel(right, globalCanvas.getHeight() - 1) != 0xff010101) {
                                            right = right + 1;
                                            globalCanvas.translate((globalCanvas.getWidth() - right) * globalCanvas.getWidth() / viewSizeX, 0);
                                            break;
                                        }
                                        if (right == 1) {
                                            for (int right3 = globalCanvas.getWidth() - 1; right3 > 0; right3--) {
                                                if (frame.getPixel(right3, 0) != 0xff010101) {
                                                    right3 = right3 + 1;
                                                    globalCanvas.translate((globalCanvas.getWidth() - right3) * globalCanvas.getWidth() / viewSizeX, 0);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                //Top Side
                                if (frame.getPixel(globalCanvas.getWidth() / 2, 0) == 0xff010101) {
                                    // Scans down the right column, then the column at x = 1, for
                                    // the first video row and shifts up by the gap; this also uses
                                    // canvas width / viewSizeX as the factor.
                                    for (int top = 1; top < globalCanvas.getHeight(); top++) {
                                        if (frame.getPixel(globalCanvas.getWidth() - 1, top) != 0xff010101) {
                                            top = top - 1;
                                            globalCanvas.translate(0, (top) * (-1) * globalCanvas.getWidth() / viewSizeX);
                                            break;
                                        }
                                        if (top == globalCanvas.getHeight() - 1) {
                                            for (int top2 = 1; top2 < globalCanvas.getHeight(); top2++) {
                                                if (frame.getPixel(1, top2) != 0xff010101) {
                                                    top2 = top2 - 1;
                                                    globalCanvas.translate(0, (top2) * (-1) * globalCanvas.getWidth() / viewSizeX);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                //Bottom Side
                                if (frame.getPixel(globalCanvas.getWidth() / 2, globalCanvas.getHeight() - 1) == 0xff010101) {
                                    // Scans up from the bottom, shifting the picture down by the
                                    // gap.
                                    for (int bottom = globalCanvas.getHeight() - 1; bottom > 0; bottom--) {
                                        if (frame.getPixel(globalCanvas.getWidth() - 1, bottom) != 0xff010101) {
                                            bottom = bottom + 1;
                                            globalCanvas.translate(0, (globalCanvas.getHeight() - bottom) * globalCanvas.getWidth() / viewSizeX);
                                            break;
                                        }
                                        if (bottom == 1) {
                                            for (int bottom2 = globalCanvas.getHeight() - 1; bottom2 > 0; bottom2--) {
                                                if (frame.getPixel(1, bottom2) != 0xff010101) {
                                                    bottom2 = bottom2 + 1;
                                                    globalCanvas.translate(0, (globalCanvas.getHeight() - bottom2) * globalCanvas.getWidth() / viewSizeX);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }


                        }
                        // Labels are drawn only in normal mode, so a zoomed picture has no labels
                        // on it.
                        if (mode == MODE_NORMAL) {
                            if (nCh > 15) {
                                drawText(p_chId, "", x + 3, y + 2, ALIGN_TOP | ALIGN_LEFT);
                            } else {
                                drawText(p_chId, ITX.infoCamTitle[nCh], x + 3, y + 2, ALIGN_TOP | ALIGN_LEFT);
                            }
                        }

                        // Same unsigned 5 ms sub-second conversion as in SyncTimer, applied to the
                        // frame stored for this cell.
                        ITXCodecHeader header = bmdataBuf[nCh].getItxHeader();
                        int subsec = (header.getSubSec() < 0) ? 256 + header.getSubSec() : header.getSubSec();
                        timeStamp = header.getTimeStamp() * 1000L + subsec * 5L;

                        // The time is converted through the shared time zone manager, and the
                        // shared formatter's zone is set before each format.
                        cal = ITX.timeZoneManager.getCalendar(timeStamp);
                        ITX.simpleDateFormat.setTimeZone(cal.getTimeZone());
                        VideoDrawer.this.timeStamp[nCh] = ITX.simpleDateFormat.format(cal.getTime());

                        if (mode == MODE_NORMAL)
                            drawText(p_time, "DATE : " + VideoDrawer.this.timeStamp[nCh], x + 3, y + (ITX.newHeight / displayCnt), ALIGN_BOTTOM | ALIGN_LEFT);
                        if (bResolutionDraw && mode == MODE_NORMAL) {
                            String res = String.format(Locale.ENGLISH, "%dx%d", w, h);
                            drawText(p_chId, res, x + dispW, y + dispH, ALIGN_BOTTOM | ALIGN_RIGHT);
                        }
                        // The FPS tracker is touched each time a cell is composed, so the figure
                        // follows the rate of redraws rather than of decoded frames.
                        if (bFpsDraw) {
                            if (bmdata != null) {
                                fpsTracker[nCh].touchFps();
                            }
                            String fps = String.format(Locale.ENGLISH, "%.2f", fpsTracker[nCh].getFps());
                            drawText(p_chId, fps, x + dispW, y + dispH - 40, ALIGN_BOTTOM | ALIGN_RIGHT);
                        }
                        // Restoring only in normal mode keeps the zoom and translate in place
                        // while zoomed.
                        if (mode == MODE_NORMAL) {
                            globalCanvas.restore();
                            saveflag = true;
                        }
                    } else {
                        // A covered or empty cell also forces normal mode.
                        videoPlaying[nCh] = 0;
                        mode = MODE_NORMAL;
                        // Placeholders are drawn only when ITX.checkDisplayNosignal is set;
                        // otherwise the cell stays background with no label.
                        if (ITX.checkDisplayNosignal) {
                            w = noSignalBitmap.getWidth();
                            h = noSignalBitmap.getHeight();
                            src = new Rect(0, 0, w, h);
                            dst = new Rect(x, y, x + (ITX.newWidth / displayCnt), y + (ITX.newHeight / displayCnt));
                            if (nCh > 15) {
                                globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
                            } else {
                                // No-signal for video loss in play mode 1 and for any channel in
                                // play mode 2, the covert bitmap for flagged channels in play mode
                                // 1, and otherwise nothing.
                                if (ITX.play_mode == 1 && ITX.actVloss[nCh].equals("1"))
                                    globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
                                else if (ITX.play_mode == 2) {
                                    globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
                                } else if (ITX.play_mode == 1 && ITX.infoCovertCh[nCh] != 0) {
                                    globalCanvas.drawBitmap(covertBitmap, src, dst, null);
                                }
                            }
                            if (nCh > 15)
                                drawText(p_chId, "", x + 3, y + 2, ALIGN_TOP | ALIGN_LEFT);
                            else
                                drawText(p_chId, ITX.infoCamTitle[nCh], x + 3, y + 2, ALIGN_TOP | ALIGN_LEFT);
                        }
                    }
                    // Each filled cell moves on to the next channel.
                    nCh++;
                }
            }
        }
    }

    /**
     * Undoes all zoom in one step by scaling about the centre by canvas width / viewSizeX; for
     * example, at viewSizeX 1600 on an 800-pixel canvas the factor is 0.5.
     */
    public void setDefaultScreen() {
        globalCanvas.scale(globalCanvas.getWidth() / viewSizeX, globalCanvas.getWidth() / viewSizeX, globalCanvas.getWidth() / 2f, globalCanvas.getHeight() / 2f);
        Log.d(name, globalCanvas.getWidth() / viewSizeX + "  " + globalCanvas.getWidth() / viewSizeX + "  " + globalCanvas.getWidth() / 2f + "  " + globalCanvas.getHeight() / 2f);
        // After this, viewSizeX equals the canvas width and viewSizeY the canvas height, which is
        // how other code tells that the view is unzoomed.
        viewSizeX *= globalCanvas.getWidth() / viewSizeX;
        viewSizeY *= globalCanvas.getHeight() / viewSizeY;
        mode = MODE_NORMAL;
        ratio = 1;
        totalRatio = 1;
        currentCanvasPositionX = 0;
        currentCanvasPositionY = 0;
    }

    /**
     * Turns an absolute gesture scale into a step relative to the current zoom: for example, scale
     * 3 with totalRatio 2 gives ratio 1.5, applied on the next makeScreen. Calls in the touch
     * modes are ignored.
     */
    public void doScaleCanvas(double scale) {
        if (mode == MODE_ZOOM_DONT_CHANGE_CHANNEL || mode == MODE_NORMAL) {
            ratio = (float) (scale / totalRatio);
            touchingFlag = false;
        }
    }

    /**
     * Converts a screen-pixel drag into canvas units by dividing by the current zoom, so the
     * picture follows the finger at any zoom.
     */
    public void panning(float translateX, float translateY) {
        translateX = (translateX) * globalCanvas.getWidth() / viewSizeX;
        translateY = (translateY) * globalCanvas.getHeight() / viewSizeY;
        globalCanvas.translate(translateX, translateY);
    }

    /**
     * Same conversion and translate as panning.
     */
    public void panningForNormal(float translateX, float translateY) {
        translateX = (translateX) * globalCanvas.getWidth() / viewSizeX;
        translateY = (translateY) * globalCanvas.getHeight() / viewSizeY;
        globalCanvas.translate(translateX, translateY);
    }

    /**
     * Pushes one save; later calls do nothing unless panning_init_flag is set again.
     */
    public void saveCanvas() {
        if (panning_init_flag) {
            globalCanvas.save();

            panning_init_flag = false;
        }
    }

    /**
     * Goes back to the last saved state and saves it again so that a later reset still has a state
     * to return to.
     */
    public void resetScreen() {
        globalCanvas.restore();
        globalCanvas.save();
    }

    public BitmapData[] getBmdataBuf() {
        return bmdataBuf;
    }

    private void DEBUG(String TAG, String MSG) {
        if (USE_DEBUG)
            Log.d(TAG, MSG);
    }

    /**
     * Draws the text with a 1-pixel black shadow under white so it can be read on any video; the
     * paint's colour is left white afterwards.
     */
    private void drawText(Paint paint, String text, int x, int y, int align) {
        Rect bounds = new Rect();
        if (text == null) text = "";
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Right alignment applies only when left isn't set as well, and it moves x left by the
        // text width plus 1.
        if ((align & ALIGN_LEFT) == 0 && (align & ALIGN_RIGHT) != 0) {
            x -= bounds.width() + 1;
        }
        // Top alignment moves the baseline down by the text height, so the text sits under y;
        // bottom alignment moves it up.
        if ((align & ALIGN_TOP) != 0) {
            y += bounds.height();
        } else if ((align & ALIGN_BOTTOM) != 0) {
            y -= bounds.height();
        }
        paint.setColor(Color.BLACK);
        globalCanvas.drawText(text, x + 1, y + 1, paint);
        paint.setColor(Color.WHITE);
        globalCanvas.drawText(text, x, y, paint);
    }

    /**
     * The offscreen bitmap is copied to the surface unscaled, so its size should match the
     * surface.
     */
    private void doDraw(Canvas canvas, Bitmap frame) {
        canvas.drawBitmap(frame, 0, 0, null);
    }

    /**
     * Must be set before startDraw, since the draw loop locks this holder once a frame has
     * arrived.
     */
    public void setDisplay(SurfaceHolder mHolder) {
        this.mHolder = mHolder;
    }

    public void setContext(Context context) {
        this.mContext = context;

    }

    public int getCurCh() {
        return curCh;
    }

    public void setCurCh(int nCh) {
        curCh = nCh;
    }

    /**
     * Each call starts a new thread running run(); stop a running one first with
     * setRunning(false).
     */
    public void startDraw() {
        thread = new Thread(this, name);
        thread.start();
    }


    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Both loops see the flag. When stopping, the caller blocks until the draw thread and the timer
     * have exited.
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
        if (timer != null)
            timer.bThreadRun = isRunning;
        Log.d(name, "setRunning : " + isRunning);
        // Joins the draw thread first, then interrupts the timer so a blocked queue.take() returns
        // and its loop sees the cleared flag. Calling this from the draw thread would make it join
        // itself.
        if (this.isRunning == false) {
            if (thread != null) {
                try {
                    Log.d(name, "thread.join() 1");
                    thread.join();
                    Log.d(name, "thread.join() 2");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (timer != null) {
                if (timer.isAlive()) {
                    Log.d(name, "timer.interrupt(); 1");
                    timer.bThreadRun = false;
                    timer.interrupt();
                    try {
                        timer.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.d(name, "timer.interrupt(); 2");

                }
            }

        }
    }


    public void setQueue(BlockingQueue<BitmapData> queue) {
        this.queue = queue;
    }

    public void setbFpsDraw(boolean state) {
        bFpsDraw = state;
    }

    public void setbResolutionDraw(boolean state) {
        bResolutionDraw = state;
    }


    public double getTotalRatio() {
        return totalRatio;
    }

    /**
     * Returns false when the channel has no stored frame; nCh must be a valid channel index.
     */
    public boolean imageSave(int nCh, Context context, OnImageSaveListener listener) {
        if (bmdataBuf[nCh] != null) {
            ImageSave.getInstance().save(context, bmdataBuf[nCh], nCh, listener);
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the selected channel has no frame; a failure while saving is logged
     * and still reported as true.
     */
    public boolean imageSaveForPreview(Context context, String path) {
        try {
            if (bmdataBuf[ITX.currentViewChannel - 1] == null) {
                return false;
            }
            ImageSave.getInstance().saveForPreview(context, bmdataBuf[ITX.currentViewChannel - 1], ITX.currentViewChannel - 1, path);
        } catch (Exception e) {
            Log.e(name, "ImageSaveForPreview Error");
        }
        return true;
    }

    public boolean isUseSync() {
        return useSync;
    }

    public void setUseSync(boolean useSync) {
        this.useSync = useSync;
    }

}
