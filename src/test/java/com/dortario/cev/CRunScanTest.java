/*
 * Runs the scan extension end to end in Robolectric. ScanExample's helpers play the host: they
 * start Main, create the extension from edit data, start the scanner screen from the intent the
 * extension asked for, and hand the screen's result back. Each test checks the intent or
 * permission request that the start action produces, then the events, expressions and option bits
 * that follow.
 */
package com.dortario.cev;

import static com.dortario.cev.ScanExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Extensions.CRunScan;
import Runtime.MMFRuntime;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.privatia.scanner.ZBarScannerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The extension's jobs, from the runtime's calls through the real scanner screen and back. */
@RunWith(RobolectricTestRunner.class)
public class CRunScanTest {
    /**
     * With permission and a camera, the start action goes straight to the scanner for a result,
     * carrying the default style and no scan modes or cursor image.
     */
    @Test
    public void startScanSendsTheDefaultsSetAtCreation() {
        Main main = startMain(true, true);
        createExtension().action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ZBarScannerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0xFF10FF20, intent.getIntExtra("crossBorderColor", 0));
        assertEquals(60, intent.getIntExtra("crossBorderLength", 0));
        assertEquals(4, intent.getIntExtra("crossBorderWidth", 0));
        assertEquals(0xFFFF0000, intent.getIntExtra("crossLaserColor", 0));
        assertFalse(intent.getBooleanExtra("toastMessage", true) || intent.getBooleanExtra("readMode", true));
        assertFalse(intent.hasExtra("SCAN_MODES") || intent.hasExtra("cursorImage"));
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void withoutPermissionTheCameraIsAskedForFirst() {
        // Both answers run on a fresh Main; Robolectric records the permission request as a
        // started activity with ACTION_REQUEST_PERMISSIONS.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Main main = startMain(false, true);
            CRunScan scan = createExtension();
            scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            Intent started = shadowOf(main).getNextStartedActivity();
            // Only a grant starts the scanner; a denial starts nothing, and neither answer pushes
            // an event.
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, started != null
                    && started.getComponent().getClassName().equals(ZBarScannerActivity.class.getName()));
            assertTrue(scan.ho.pushedEvents.isEmpty());
        }
    }

    @Test
    public void withoutCameraStartScanGivesError1004() {
        // With no camera feature, the start fails at once with the error event and error 1004, and
        // no screen is started.
        Main main = startMain(true, false);
        CRunScan scan = createExtension();
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        assertEquals(List.of(CRunScan.CNDONSCANERROR), events(scan));
        assertEquals(1004, scan.expression(CRunScan.EXPERROR).getInt());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scanThenCancelThroughTheScreen() throws Exception {
        startMain(true, true);
        CRunScan scan = createExtension();
        // The test expects bits 0xC00 to be cleared while the screen is up, so 0xC01 becomes
        // 0x001, and the saved value to be written back after the result.
        MMFRuntime.inst.app.hdr2Options = 0xC01;
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        assertEquals(0x001, MMFRuntime.inst.app.hdr2Options);
        Activity screen = startScreen();
        showToCamera(screen, encode("cev 42", BarcodeFormat.QR_CODE));
        assertEquals(List.of(CRunScan.CNDONSCANOK), returnResult(scan, screen));
        assertEquals("cev 42", scan.expression(CRunScan.EXPRESULTSTRING).getString());
        assertEquals(0, scan.expression(CRunScan.EXPERROR).getInt());
        assertEquals("QRCODE", scan.expression(CRunScan.EXPRESULTTYPE).getString());
        assertEquals(0xC01, MMFRuntime.inst.app.hdr2Options);
        // events() advanced eventCount, so the OK condition no longer holds in the next pass.
        assertFalse(scan.condition(CRunScan.CNDONSCANOK, null));

        // The up arrow cancels; the option bits that were clear stay clear.
        MMFRuntime.inst.app.hdr2Options = 0;
        scan.action(CRunScan.ACTSTARTSCAN, NO_PARAMS);
        screen = startScreen();
        // Clicking the toolbar's ImageButton, its up arrow, ends the screen as a cancel.
        ViewGroup toolbar = screen.findViewById(MMFRuntime.inst.getResourceID("id/toolbar"));
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertEquals(List.of(CRunScan.CNDONSCANCANCEL), returnResult(scan, screen));
        // A cancel clears the text and sets error 1002 but keeps the previous scan's type.
        assertEquals("", scan.expression(CRunScan.EXPRESULTSTRING).getString());
        assertEquals(1002, scan.expression(CRunScan.EXPERROR).getInt());
        assertEquals("QRCODE", scan.expression(CRunScan.EXPRESULTTYPE).getString());
        assertEquals(0, MMFRuntime.inst.app.hdr2Options);
    }

    @Test
    public void anotherErrorNumberGivesScanError() {
        startMain(true, true);
        CRunScan scan = createExtension();
        // With request code 0, a result with no intent pushes nothing, while one carrying
        // ERROR_NUMBER 1003 gives a scan error.
        scan.onActivityResult(0, Activity.RESULT_CANCELED, null);
        scan.continueRunObject();
        assertTrue(events(scan).isEmpty());
        scan.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("ERROR_NUMBER", 1003));
        scan.continueRunObject();
        assertEquals(List.of(CRunScan.CNDONSCANERROR), events(scan));
        assertEquals(1003, scan.expression(CRunScan.EXPERROR).getInt());
    }
}
