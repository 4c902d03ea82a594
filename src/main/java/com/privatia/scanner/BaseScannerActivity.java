/*
 * Provides shared scanner-screen behavior: setupToolbar makes the layout's toolbar the action bar
 * with an up button and a sized, colored title, and pressing up cancels the screen with an error
 * result.
 */
package com.privatia.scanner;

import Runtime.MMFRuntime;

import android.content.Intent;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base activity for the barcode scanner screens
 *
 */

public abstract class BaseScannerActivity extends AppCompatActivity {
    /**
     * Call this after setContentView, since it looks up id/toolbar in the current layout; a null
     * title leaves the existing title as it is.
     */
    public void setupToolbar(String title, int textSize, int textColor) {
        Toolbar toolbar = findViewById(MMFRuntime.inst.getResourceID("id/toolbar"));
        // OR-ing in 0xFF000000 makes the color opaque, so 0xFFFFFF becomes opaque white.
        toolbar.setTitleTextColor(0xFF000000 | textColor);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The font size is textSize divided by four using integer division, so 24 gives 6 and
            // 3 gives 0.
            if (title != null)
                ab.setTitle(Html.fromHtml("<font size='" + textSize/4 + "' >" + title + "</font>"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up returns RESULT_CANCELED with error number 1002 and a cancel message under the
            // ZBarConstants keys.
            case android.R.id.home:
                Intent dataIntent = new Intent();
                dataIntent.putExtra(ZBarConstants.ERROR_INFO, "User Cancel operation");
                dataIntent.putExtra(ZBarConstants.ERROR_NUMBER, 1002 );
                setResult(RESULT_CANCELED, dataIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface ZBarConstants {
        String SCAN_MODES = "SCAN_MODES";

        String ERROR_INFO = "ERROR_INFO";
        String ERROR_NUMBER = "ERROR_NUMBER";
        String SCAN_RESULT = "SCAN_RESULT";
        String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    }
}
