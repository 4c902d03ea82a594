/*
 * Shows the camera preview, decodes its frames with ZXing one at a time, and draws a viewfinder
 * overlay on top. startCamera opens the camera and arms a one-shot preview callback.
 * onPreviewFrame re-arms it after each frame without a code, and stops on a hit or when no handler
 * is set, until resumeCameraPreview arms it again. The found code goes once to the handler on the
 * main thread.
 */
package com.privatia.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The camera preview with a viewfinder over it. Preview frames are decoded from their luminance
 * plane until one holds a code, which goes to the result handler once.
 */
public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView mPreview;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Paint mBorderPaint = new Paint();
    private final Paint mLaserPaint = new Paint();
    private int mBorderLineLength = 60;
    private int mBorderStrokeWidth = 4;
    private Bitmap mCursorImage;
    private Rect mCursorRect;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Cleared after each delivered result, so onPreviewFrame stops re-arming until a new handler
     * comes through resumeCameraPreview.
     */
    private ResultHandler mResultHandler;

    public ZBarScannerView(Context context) {
        super(context);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview);
        mBorderPaint.setColor(0xFF004500);
        mLaserPaint.setColor(0xFFFF0000);
        setFormats(null);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * Decodes only the symbologies with these ZBar symbol ids; null decodes all of them.
     */
    public void setFormats(int[] symbolIds) {
        // Ids with no matching constant are skipped; for example {13, 64, 99} gives EAN_13 and
        // QR_CODE.
        List<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values())
            if (symbolIds == null || Arrays.stream(symbolIds).anyMatch(id -> id == format.id))
                formats.add(format.zxingFormat);
        mReader.setHints(Map.of(DecodeHintType.POSSIBLE_FORMATS, formats));
    }

    public void startCamera() {
        mCamera = Camera.open();
        if (mCamera == null)
            return; // no back-facing camera
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        showPreview();
        // One-shot: only the next frame is delivered, so decoding runs one frame at a time.
        mCamera.setOneShotPreviewCallback(this);
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // With mCamera null, resumeCameraPreview and surfaceCreated do nothing until
            // startCamera runs again.
            mCamera = null;
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        // The handler is set before re-arming, because a frame that arrives while it is null ends
        // the loop without re-arming.
        mResultHandler = resultHandler;
        if (mCamera != null)
            mCamera.setOneShotPreviewCallback(this);
    }

    /**
     * Called from startCamera and again from surfaceCreated, so the preview is attached even when
     * the camera opens before the surface exists; a failure is only logged.
     */
    private void showPreview() {
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e("ZBarScannerView", "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null)
            showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read into a local so the posted Runnable keeps this handler even though the field is
        // cleared below.
        final ResultHandler handler = mResultHandler;
        // Without a handler the callback is not re-armed, so scanning halts until
        // resumeCameraPreview.
        if (handler == null)
            return;
        // The frame is NV21: its first width * height bytes are the luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width,
                mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            com.google.zxing.Result raw = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // ZXing's format is mapped back through forZxing; for example QR_CODE becomes QRCODE.
            final Result result = new Result(raw.getText(), BarcodeFormat.forZxing(raw.getBarcodeFormat()));
            mResultHandler = null;
            // Posted to the main looper, so handleResult runs on the UI thread whatever thread
            // delivered the frame.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.handleResult(result);
                }
            });
        } catch (NotFoundException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            mReader.reset();
        }
    }

    /**
     * The style setters do not invalidate the view, so new values show at the next draw.
     */
    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    public void setLaserColor(int color) {
        mLaserPaint.setColor(color);
    }

    public void setBorderStrokeWidth(int width) {
        mBorderStrokeWidth = width;
    }

    public void setBorderLineLength(int length) {
        mBorderLineLength = length;
    }

    /**
     * The image is drawn in the frame in place of the border and the laser.
     */
    public void setupCursorImage(Bitmap image) {
        mCursorImage = image;
    }

    /**
     * Puts the frame at this rect in screen pixels; an empty rect keeps the centred frame.
     */
    public void setupCursorSize(Rect rect) {
        mCursorRect = rect;
    }

    /**
     * Gives view coordinates. A cursor rect is shifted by the view's screen position:
     * (20,120,100,210) with the view at (0,50) becomes (20,70,100,160). Otherwise the frame is a
     * centred square three quarters of the smaller side; 1080x1920 gives side 810 at (135,555).
     * Decoding ignores this rect and reads the whole frame.
     */
    private Rect getFramingRect() {
        if (mCursorRect != null && !mCursorRect.isEmpty()) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            Rect frame = new Rect(mCursorRect);
            frame.offset(-location[0], -location[1]);
            return frame;
        }
        int side = Math.min(getWidth(), getHeight()) * 3 / 4;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the overlay lies over the preview.
        super.dispatchDraw(canvas);
        Rect frame = getFramingRect();
        if (mCursorImage != null) {
            canvas.drawBitmap(mCursorImage, null, frame, null);
            return;
        }
        int l = frame.left, t = frame.top, r = frame.right, b = frame.bottom;
        int n = mBorderLineLength, w = mBorderStrokeWidth;
        // The border: a horizontal and a vertical line inwards from each corner.
        canvas.drawRect(l, t, l + n, t + w, mBorderPaint);
        canvas.drawRect(l, t, l + w, t + n, mBorderPaint);
        canvas.drawRect(r - n, t, r, t + w, mBorderPaint);
        canvas.drawRect(r - w, t, r, t + n, mBorderPaint);
        canvas.drawRect(l, b - w, l + n, b, mBorderPaint);
        canvas.drawRect(l, b - n, l + w, b, mBorderPaint);
        canvas.drawRect(r - n, b - w, r, b, mBorderPaint);
        canvas.drawRect(r - w, b - n, r, b, mBorderPaint);
        // The laser: a line across the middle of the frame.
        int middle = frame.centerY();
        // The laser is three pixels tall, on rows middle-1 to middle+1, and inset by the stroke
        // width on both sides; a frame from y 555 to 1365 puts it on rows 959 to 961.
        canvas.drawRect(l + w, middle - 1, r - w, middle + 2, mLaserPaint);
    }
}
