/*
 * Plays the host's part for the tests and, in its own test, prints one full scan. The static
 * helpers run in order: startMain, createExtension, an action, startScreen, showToCamera,
 * returnResult. startScreen records the request code that returnResult passes back. events
 * simulates the end of a frame by evaluating and clearing the pushed conditions and advancing
 * eventCount.
 */
package com.dortario.cev;

import static org.robolectric.Shadows.shadowOf;

import Conditions.CCndExtension;
import Actions.CActExtension;
import Extensions.CHostObject;
import Extensions.CRunScan;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.privatia.scanner.ZBarScannerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android starts Main, and this example does the part of the game runtime that loads
 * the scan extension, printing what happens. Its steps serve the tests as the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    /**
     * An action with no parameters; any action given it that reads a parameter fails on the empty
     * array.
     */
    public static final CActExtension NO_PARAMS = new CActExtension();

    /**
     * Shared static set by startScreen and read by returnResult, so a screen's result must be
     * returned before the next startScreen.
     */
    private static int requestCode;

    @Test
    public void start() throws Exception {
        startMain(true, true);
        System.out.println("Android started " + MMFRuntime.inst.getClass().getName());
        CRunScan scan = createExtension();
        scan.action(CRunScan.ACTSETBTTEXT, new CActExtension("Scan a code"));
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        ZBarScannerActivity screen = startScreen();
        System.out.println("The extension started " + screen.getClass().getName());
        showToCamera(screen, encode("Hello from the camera", BarcodeFormat.QR_CODE));
        System.out.println("The screen returned result code " + shadowOf(screen).getResultCode());
        for (int event : returnResult(scan, screen))
            System.out.println("Event " + event + " holds");
        System.out.println("Scanned text: " + scan.expression(CRunScan.EXPRESULTSTRING).getString());
        System.out.println("Error: " + scan.expression(CRunScan.EXPERROR).getInt());
        System.out.println("Type: " + scan.expression(CRunScan.EXPRESULTTYPE).getString());
    }

    /** Android starts the app, with or without the camera permission and a camera. */
    public static Main startMain(boolean permission, boolean camera) {
        // Robolectric's shadows set the CAMERA grant and the camera feature flag before Main is
        // built, so Main's create, start and resume see them.
        Application app = RuntimeEnvironment.getApplication();
        if (permission)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * The runtime creates the extension from its edit data: four shorts, the image count, a
     * 50-byte string and one handle per image.
     */
    public static CRunScan createExtension(short... imageHandles) {
        CRunScan scan = new CRunScan();
        scan.ho = new CHostObject();
        scan.rh = new CRun();
        // Little-endian, 60 bytes plus 2 per handle. The first four shorts stay zero, the count
        // goes at byte 8, and the string at byte 10, padded with zeros to byte 60; the handles
        // follow. Handles 5 and 7 give 64 bytes, with 5 at byte 60 and 7 at byte 62.
        ByteBuffer data = ByteBuffer.allocate(60 + 2 * imageHandles.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort(8, (short) imageHandles.length).put(10, "crosshair".getBytes()).position(60);
        for (short handle : imageHandles)
            data.putShort(handle);
        scan.createRunObject(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
        return scan;
    }

    /** The runtime starts the screen that the extension asked for. */
    public static ZBarScannerActivity startScreen() {
        // Takes and removes the next for-result start recorded on MMFRuntime.inst, so the
        // extension must have started the screen through that activity; the screen is built with
        // its intent.
        ShadowActivity.IntentForResult started = shadowOf(MMFRuntime.inst).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        return Robolectric.buildActivity(ZBarScannerActivity.class, started.intent).setup().get();
    }

    public static BitMatrix encode(String text, BarcodeFormat format) throws Exception {
        // QR codes get a 300 by 300 matrix; other formats get 300 by 100, tall enough for
        // one-dimensional bars.
        return new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 100);
    }

    public static View scannerView(Activity screen) {
        // The scanner view is the first child of content_frame.
        return ((ViewGroup) screen.findViewById(MMFRuntime.inst.getResourceID("id/content_frame"))).getChildAt(0);
    }

    /** The camera shows the code, black on white in the middle of a preview frame (NV21). */
    public static void showToCamera(Activity screen, BitMatrix code) {
        Camera camera = ReflectionHelpers.getField(scannerView(screen), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 needs width*height luma bytes plus half that again of chroma; 640x480 gives 307200
        // plus 153600, which is 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the frame starts as a plain white image.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        // Centres the code, so a 300x300 matrix in a 640x480 frame starts at (170, 90); set
        // modules become black luma 0.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    nv21[(top + y) * size.width + left + x] = 0;
        // Delivers the frame to the armed one-shot callback; idling the main looper then runs the
        // handleResult that onPreviewFrame posted.
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The runtime hands the screen's result to the extension, continues the frame, and returns
     * the pushed events whose conditions hold.
     */
    public static List<Integer> returnResult(CRunScan scan, Activity screen) {
        scan.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        scan.continueRunObject();
        return events(scan);
    }

    /** The runtime evaluates the events pushed in this frame, then goes to the next frame. */
    public static List<Integer> events(CRunScan scan) {
        List<Integer> held = new ArrayList<>();
        for (int event : scan.ho.pushedEvents)
            if (scan.condition(event, new CCndExtension()))
                held.add(event);
        scan.ho.pushedEvents.clear();
        scan.ho.eventCount++;
        return held;
    }
}
