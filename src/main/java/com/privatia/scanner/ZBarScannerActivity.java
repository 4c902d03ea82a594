/*
 * Runs a barcode scanning screen. onCreate reads styling and behavior extras from the launching
 * intent, adds a ZBarScannerView to the content frame, and sets either a cursor image or a drawn
 * cross. The camera runs only between onResume and onPause. Each decoded result either returns to
 * the caller and finishes the screen, or, in read mode, is followed by a resumed preview.
 */
package com.privatia.scanner;

import Runtime.MMFRuntime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Toast;

public class ZBarScannerActivity extends BaseScannerActivity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;

    /**
     * Set from intent extras in onCreate; they decide whether handleResult shows a toast and
     * whether scanning continues instead of finishing.
     */
    private  boolean cross_showToast = false;
    private boolean cross_readMode   = false;

    /**
     * Cursor settings from the intent; the rect is applied only when cursor_bAuto is false, and a
     * decoded bitmap replaces the drawn cross.
     */
    private Rect cursor_rect;
    private boolean cursor_bAuto;
    private boolean cursor_bMode;
    private Bitmap cursor_bmp;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Default
        int button_textColor = 0xFFFFFF;
        int button_textSize  = 24;
        int    cross_borderColor  = 0x00004500;
        int    cross_borderLength = 60;
        int    cross_borderWidth = 4;
        int    cross_laserColor = 0x00FF0000;
        String button_text = null;

        cursor_rect = new Rect(0,0,0, 0);
        cursor_bmp = null;

        // Read All Data
        Intent in = getIntent();
        if (in != null) {
            button_textColor   = in.getIntExtra("textColor", 0x00FFFF33);
            button_textSize    = in.getIntExtra("textSize", 24);
            in.getIntExtra("topColor", 0x00CCCCCC);
            in.getIntExtra("botColor", 0x00444444);
            in.getIntExtra("borColor", 0x00AAAAAA);
            button_text        = in.getStringExtra("ButtonText");

            cross_borderColor  = in.getIntExtra("crossBorderColor", 0x00004500);
            cross_borderLength = in.getIntExtra("crossBorderLength", 60);
            cross_borderWidth  = in.getIntExtra("crossBorderWidth", 4);
            cross_laserColor   = in.getIntExtra("crossLaserColor", 0x00FF0000);

            cross_showToast    = in.getBooleanExtra("toastMessage", false);
            cross_readMode     = in.getBooleanExtra("readMode", false);

            cursor_bAuto       = in.getBooleanExtra("cursorAuto", true);
            cursor_bMode       = in.getBooleanExtra("cursorMode", false);
            if (in.getExtras() != null)
                cursor_rect = in.getExtras().getParcelable("cursorRect");

            // decodeByteArray returns null for bytes it cannot decode, which leaves cursor_bmp
            // null so the cross settings below are used.
            byte[] b = in.getByteArrayExtra("cursorImage");
            if (b != null)
                cursor_bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
        }

        setContentView(MMFRuntime.inst.getResourceID("layout/activity_simple_scanner"));
        setupToolbar(button_text, button_textSize, button_textColor);
        ViewGroup contentFrame = findViewById(MMFRuntime.inst.getResourceID("id/content_frame"));
        mScannerView = new ZBarScannerView(this);
        contentFrame.addView(mScannerView);
        if (in != null)
            mScannerView.setFormats(in.getIntArrayExtra(ZBarConstants.SCAN_MODES));

        if ( cursor_bmp != null )
            mScannerView.setupCursorImage(cursor_bmp);
        else {
            // The extras carry RGB only; OR-ing in 0xFF000000 makes each color opaque, so
            // 0x00FF0000 becomes 0xFFFF0000.
            mScannerView.setLaserColor(0xFF000000 | cross_laserColor);
            mScannerView.setBorderColor(0xFF000000 | cross_borderColor);
            mScannerView.setBorderStrokeWidth(cross_borderWidth);
            mScannerView.setBorderLineLength(cross_borderLength);
        }

        if (!cursor_bAuto)
            mScannerView.setupCursorSize(cursor_rect);

     }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before each camera start so that results from the restarted
        // preview reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        if ( cross_showToast )
            Toast.makeText(this, "Contents = " + rawResult.getContents() +
                ", Format = " + rawResult.getBarcodeFormat().getName(), Toast.LENGTH_SHORT).show();

        // Without read mode, the first result ends the activity, and the extras keys come from the
        // nested ZBarConstants below.
        if (!cross_readMode ) {
            Intent dataIntent = new Intent();
            dataIntent.putExtra(ZBarConstants.SCAN_RESULT, rawResult.getContents());
            dataIntent.putExtra(ZBarConstants.SCAN_RESULT_TYPE, rawResult.getBarcodeFormat().getName());
            setResult(RESULT_OK, dataIntent);
            finish();
        } else {
            // Resume Preview
            Handler handler = new Handler();
            // The preview resumes 2000 ms later through a Handler bound to the current thread's
            // looper, with this activity passed again as the result handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.resumeCameraPreview(ZBarScannerActivity.this);
                }
            }, 2000);
        }
    }


    /**
     * Declared in this class, it hides the inherited BaseScannerActivity.ZBarConstants for code
     * here; its key strings match those in the base.
     */
    public interface ZBarConstants {
        public static final String SCAN_RESULT = "SCAN_RESULT";
        public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
        public static final String SCAN_MODES = "SCAN_MODES";

        public static final String ERROR_INFO = "ERROR_INFO";
        public static final String ERROR_NUMBER = "ERROR_NUMBER";
    }
}
