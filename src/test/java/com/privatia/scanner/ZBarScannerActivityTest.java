/*
 * Drives the scanner screen from intents built by the extension and checks its decisions: which
 * symbologies it decodes, how read mode with toasts paces results, and how the toolbar, viewfinder
 * and cursor image are styled and placed. Native graphics mode makes view drawing produce real
 * pixels, which the tests read from bitmaps rendered by draw.
 */
package com.privatia.scanner;

import static com.dortario.cev.ScanExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Banks.CImage;
import Extensions.CRunScan;
import Runtime.MMFRuntime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** What the scanner screen decides, on screens started from the extension's intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZBarScannerActivityTest {
    /**
     * Renders the view at its laid-out size into an ARGB bitmap so single pixels can be compared.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scanModeDecodesOnlyThoseSymbologies() throws Exception {
        startMain(true, true);
        CRunScan scan = createExtension();
        // Spaces and empty entries are dropped, so " 13, 64,," gives {13, 64}. A non-numeric entry
        // such as x is dropped too, and an empty string sends no SCAN_MODES at all.
        scan.action(CRunScan.ACTSETSCANMODE, new CActExtension(" 13, 64,,"));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Intent intent = shadowOf(MMFRuntime.inst).getNextStartedActivity();
        assertArrayEquals(new int[] {13, 64}, intent.getIntArrayExtra("SCAN_MODES"));
        scan.action(CRunScan.ACTSETSCANMODE, new CActExtension(",13,,,x,64"));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        intent = shadowOf(MMFRuntime.inst).getNextStartedActivity();
        assertArrayEquals(new int[] {13, 64}, intent.getIntArrayExtra("SCAN_MODES"));
        scan.action(CRunScan.ACTSETSCANMODE, new CActExtension(""));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        assertFalse(shadowOf(MMFRuntime.inst).getNextStartedActivity().hasExtra("SCAN_MODES"));

        // Only EAN-13 is decoded, so the QR frame finds nothing, the callback re-arms, and the
        // screen stays open until the EAN-13 frame.
        scan.action(CRunScan.ACTSETSCANMODE, new CActExtension("13"));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Activity screen = startScreen();
        showToCamera(screen, encode("ignored", BarcodeFormat.QR_CODE));
        assertFalse(screen.isFinishing());
        showToCamera(screen, encode("5901234123457", BarcodeFormat.EAN_13));
        returnResult(scan, screen);
        assertEquals("5901234123457", scan.expression(CRunScan.EXPRESULTSTRING).getString());
        assertEquals("EAN13", scan.expression(CRunScan.EXPRESULTTYPE).getString());
    }

    @Test
    public void readModeWithToastHandlesTheNextCodeAfterTwoSeconds() throws Exception {
        startMain(true, true);
        CRunScan scan = createExtension();
        // With toasts and read mode on, each code is toasted and the screen stays open for the
        // next one.
        scan.action(CRunScan.ACTSETSHOWTOAST, new CActExtension(1));
        scan.action(CRunScan.ACTSETREADMODE, new CActExtension(1));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Activity screen = startScreen();
        showToCamera(screen, encode("first", BarcodeFormat.QR_CODE));
        assertEquals("Contents = first, Format = QRCODE", ShadowToast.getTextOfLatestToast());
        // This code comes within two seconds of the first, so it shows no toast; the final count
        // of two proves it.
        showToCamera(screen, encode("too soon", BarcodeFormat.QR_CODE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        showToCamera(screen, encode("second", BarcodeFormat.CODE_128));
        assertEquals("Contents = second, Format = CODE128", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void toolbarAndViewfinderTakeTheStyle() {
        startMain(true, true);
        CRunScan scan = createExtension();
        scan.action(CRunScan.ACTSETBTTEXT, new CActExtension("Scan"));
        // Colours are passed as 0xRRGGBB; the toolbar text shows them opaque, so 0x0000FF becomes
        // 0xFF0000FF.
        scan.action(CRunScan.ACTSETBTTXTCOLOR, new CActExtension(0x0000FF));
        scan.action(CRunScan.ACTSETBTTXTFONTSIZE, new CActExtension(40));
        scan.action(CRunScan.ACTSETBTGRDCOLOR, new CActExtension(0x111111, 0x222222));
        scan.action(CRunScan.ACTSETBTBRDCOLOR, new CActExtension(0x333333));
        scan.action(CRunScan.ACTSETBORDERCOLOR, new CActExtension(0x00FF00));
        scan.action(CRunScan.ACTSETBORDERLENGTH, new CActExtension(30));
        scan.action(CRunScan.ACTSETBORDERWIDTH, new CActExtension(6));
        scan.action(CRunScan.ACTSETLASERCOLOR, new CActExtension(0xFF00FF));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Intent intent = shadowOf(MMFRuntime.inst).peekNextStartedActivity();
        assertEquals(40, intent.getIntExtra("textSize", 0));
        assertEquals(Arrays.asList(0x111111, 0x222222, 0x333333), Arrays.asList(intent.getIntExtra("topColor", 0),
                intent.getIntExtra("botColor", 0), intent.getIntExtra("borColor", 0)));
        Activity screen = startScreen();

        ViewGroup toolbar = screen.findViewById(MMFRuntime.inst.getResourceID("id/toolbar"));
        assertEquals("Scan", ((android.widget.Toolbar) toolbar).getTitle().toString());
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof TextView)
                assertEquals(0xFF0000FF, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());

        View view = scannerView(screen);
        Bitmap drawn = draw(view);
        int side = Math.min(view.getWidth(), view.getHeight()) * 3 / 4;
        int left = (view.getWidth() - side) / 2, top = (view.getHeight() - side) / 2;
        // With length 30 and width 6, the top-left horizontal line covers x left to left+29 and y
        // top to top+5. This is its last pixel, and (left+30, top+6) lies outside both corner
        // lines.
        assertEquals(0xFF00FF00, drawn.getPixel(left + 29, top + 5));
        // The bottom-right vertical line covers x from right-6 and y from bottom-30 to bottom-1,
        // so this is its topmost pixel in the last column.
        assertEquals(0xFF00FF00, drawn.getPixel(left + side - 1, top + side - 30));
        assertNotEquals(0xFF00FF00, drawn.getPixel(left + 30, top + 6));
        // The laser spans rows centre-1 to centre+1 across the frame, inset by 6, so the centre is
        // magenta and a point a quarter down is not.
        assertEquals(0xFFFF00FF, drawn.getPixel(left + side / 2, top + side / 2));
        assertNotEquals(0xFFFF00FF, drawn.getPixel(left + side / 2, top + side / 4));
    }

    @Test
    public void crosshairImageFromTheBankIsDrawnInTheCursorRect() {
        startMain(true, true);
        // The edit data lists handles 5 and 7; the images are added to the bank after creation but
        // before the crosshair actions and the start.
        CRunScan scan = createExtension((short) 5, (short) 7);
        scan.ho.getImageBank().addImage((short) 5, solid(0xFFFF0000));
        scan.ho.getImageBank().addImage((short) 7, solid(0xFF0000FF));
        MMFRuntime.inst.scaleX = 2;
        MMFRuntime.inst.scaleY = 3;
        // Index 1 selects the second handle, 7, whose image is blue; index 2, past the list, sends
        // no cursor image.
        scan.action(CRunScan.ACTSETCHIMAGE, new CActExtension(1));
        scan.action(CRunScan.ACTSETCHAUTOPOS, new CActExtension(1));
        scan.action(CRunScan.ACTSETCHPOS, new CActExtension(10, 40));
        scan.action(CRunScan.ACTSETCHSIZE, new CActExtension(40, 30));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Intent intent = shadowOf(MMFRuntime.inst).peekNextStartedActivity();
        // Position and size are scaled by scaleX 2 and scaleY 3: left is 10*2=20, top 40*3=120,
        // right (10+40)*2=100, and bottom (40+30)*3=210.
        assertEquals(new Rect(20, 120, 100, 210), intent.getParcelableExtra("cursorRect"));
        byte[] png = intent.getByteArrayExtra("cursorImage");
        assertEquals(0xFF0000FF, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(3, 2));
        View view = scannerView(startScreen());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Bitmap drawn = draw(view);
        // Screen points just inside both corners of the rect, shifted into view coordinates, are
        // blue, while a point past the bottom-right corner is not, so the 4x4 image is stretched
        // to 80x90.
        assertEquals(0xFF0000FF, drawn.getPixel(21 - location[0], 121 - location[1]));
        assertEquals(0xFF0000FF, drawn.getPixel(99 - location[0], 209 - location[1]));
        assertNotEquals(0xFF0000FF, drawn.getPixel(101 - location[0], 211 - location[1]));

        scan.action(CRunScan.ACTSETCHIMAGE, new CActExtension(2));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        assertFalse(shadowOf(MMFRuntime.inst).getNextStartedActivity().hasExtra("cursorImage"));
    }

    private static CImage solid(int colour) {
        // A 4x4 image of one ARGB colour.
        int[] pixels = new int[16];
        Arrays.fill(pixels, colour);
        return new CImage(4, 4, pixels);
    }
}
