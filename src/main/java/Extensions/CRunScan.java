/*
 * Lets the app open a camera barcode scanner styled by earlier actions, then report the outcome
 * through conditions and expressions. createRunObject reads the stored image handles and sets
 * crosshair defaults, and the action setters fill the button, crosshair and symbol fields.
 * actStartScan checks camera permission and calls launchScanner, which packs those fields into an
 * Intent, clears two hdr2Options bits and starts the scanner activity for a result.
 * onActivityResult stores the text, type and error code and sets flag_return. When the app
 * resumes, continueRunObject restores the bits and pushes the matching condition.
 */
package Extensions;

import Actions.CActExtension;

import Banks.CImage;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;

import com.privatia.scanner.ZBarScannerActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class CRunScan extends CRunExtension
{

    /**
     * Pending outcome code: 0 none, 1 scan OK, 2 cancelled, 3 error. Set by onActivityResult, then
     * consumed and reset to 0 by continueRunObject.
     */
    private int flag_return = 0;
    
	/**
	 * Only ZBAR_SCANNER_REQUEST is ever sent, but onActivityResult treats both request codes the
	 * same way.
	 */
	private static final int ZBAR_SCANNER_REQUEST = 0;
	private static final int ZBAR_QR_SCANNER_REQUEST = 1;

    /// ACTIONS
    public static final int ACTSTARTSCAN = 0;
    public static final int ACTSETCHMODE = 1;
    public static final int ACTSETCHIMAGE = 2;
    public static final int ACTSETCHAUTOPOS = 3;
    public static final int ACTSETCHPOS = 4;
    public static final int ACTSETCHSIZE = 5;
    public static final int ACTSETBTTEXT = 6;
    public static final int ACTSETBTTXTCOLOR = 7;
    public static final int ACTSETBTTXTFONTSIZE = 8;
    public static final int ACTSETBTGRDCOLOR = 9;
    public static final int ACTSETBTBRDCOLOR = 10;
    public static final int ACTSETSCANMODE = 11;
    public static final int ACTSETBORDERCOLOR = 12;
    public static final int ACTSETBORDERLENGTH = 13;
    public static final int ACTSETBORDERWIDTH = 14;
    public static final int ACTSETLASERCOLOR = 15;
    public static final int ACTSETSHOWTOAST = 16;
    public static final int ACTSETREADMODE = 17;


    //CONDITIONS
    public static final int CNDONSCANOK=0;//( 0 )
    public static final int CNDONSCANCANCEL=1;//(1)
    public static final int CNDONSCANERROR =2;
    public static final int CND_LAST=3;

    //EXPRESSIONS
    public static final int EXPRESULTSTRING=0;//(0)
    public static final int EXPERROR=1;//(1)
    public static final int EXPRESULTTYPE=2;


	/**
	 * 0 after a good scan, 1004 when the device has no camera feature, otherwise the ERROR_NUMBER
	 * extra returned by the scanner.
	 */
	private int nError;
    /**
     * appBackOn and appEndOn record that this object cleared a hdr2Options bit, so the Restore
     * methods only set back a bit that was on before.
     */
    private boolean cross_readMode, appBackOn, appEndOn;
	//Crosshair
	private int cross_laserColor, crosshair_posX, crosshair_posY, crosshair_sizeW, crosshair_sizeH, crosshair_image, cross_borderColor, cross_borderWidth, cross_borderLength;
    private boolean crosshair_mode, crosshair_auto, cross_showToast;

    //Button
    private int button_topColor, button_bottomColor, button_borderColor, button_txtColor, button_txtFontSize;

    private String button_text, scanMode;

    private String m_strBarcodeResult;
	private String m_strBarcodeType;

    /**
     * Numeric symbol codes parsed by actSetScanMode; sent as SCAN_MODES only when scanMode is
     * non-empty.
     */
    private int[] scanSymbols;
    /**
     * Image-bank handles read in createRunObject; crosshair_image indexes into this array.
     */
    private short [] images;

    private short images_number;

    private boolean m_bScanFinished;  // Is Scan finished?
	private boolean m_bScanCancelled; // Is Scan cancelled?

    private boolean enabled_perms;

    /**
     * Event count recorded just before continueRunObject pushes a result; the three condition
     * methods compare against it.
     */
    private int ScanEventCount;//Actions event

    private HashMap<String, String> permissionsApi23;

    private static int PERMISSIONS_SCAN_REQUEST = 12117899;


    /**
     * Extra keys shared with the scanner activity: SCAN_MODES goes out, while the result, type and
     * error number come back.
     */
    public interface ZBarConstants {
        public static final String SCAN_RESULT = "SCAN_RESULT";
        public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
        public static final String SCAN_MODES = "SCAN_MODES";
        public static final String ERROR_INFO = "ERROR_INFO";
        public static final String ERROR_NUMBER = "ERROR_NUMBER";
    }

    /**
     * Every expression overwrites and returns this same CValue instead of allocating a new one.
     */
    public CValue expRet;

    public CRunScan() {
		expRet=new CValue(0);
	}

    /**
     * Sets bit 0x800 again only if SuspendBack cleared it, and resets the marker so a second call
     * does nothing.
     */
    private void RestoreBack() {
        if (appBackOn) {
            appBackOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x800;
        }
    }

    /**
     * Clears bit 0x800 only if it is set and remembers that. If the marker is already true it does
     * nothing, so calling it twice cannot lose the original state.
     */
    private void SuspendBack() {
        if( appBackOn == false)
			if (MMFRuntime.inst.app!=null){
				if ((MMFRuntime.inst.app.hdr2Options & 0x800)!=0) {
					appBackOn = true;
					MMFRuntime.inst.app.hdr2Options &= ~0x800;
				}
            }

	}

    /**
     * Same pattern as RestoreBack, for bit 0x400.
     */
    private void RestoreAutoEnd() {
        if (appEndOn) {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x400;
        }
    }

    /**
     * Same pattern as SuspendBack, for bit 0x400.
     */
    private void SuspendAutoEnd() {
        if( appEndOn == false)
            if (MMFRuntime.inst.app!=null)
                if ((MMFRuntime.inst.app.hdr2Options & 0x400)!=0) {
                    appEndOn = true;
                    MMFRuntime.inst.app.hdr2Options &= ~0x400;
                }
    }

    /**
     * Weighted luma scaled to 0..1. For example, opaque white gives (0.299+0.587+0.114)*255/255 =
     * 1.0, and pure red gives 0.299.
     */
    private double getBrightness(int rgb){
        return (0.299 * Color.red(rgb) + 0.587 * Color.green(rgb) + 0.114 * Color.blue(rgb)) / 255;
    }

    /**
     * Returns the brighter colour; a tie returns colorTwo. Red (0.299) against green (0.587)
     * returns green.
     */
    private int getLighterColor(int colorOne, int colorTwo){
        double brightnessColorOne = getBrightness(colorOne);
        double brightnessColorTwo = getBrightness(colorTwo);

        if(brightnessColorOne > brightnessColorTwo){
            return colorOne;
        }else{
            return colorTwo;
        }
    }

    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        // The read order must match the stored layout: four shorts are skipped, then the image
        // count, a 50-character string, and one handle per image.
        file.readShort();
        file.readShort();
        file.readShort();
        file.readShort();
        images_number = file.readShort();

        file.readString(50);
        //Get images
        images = new short[images_number];
        for(int i = 0; i < images_number; i++){
            images[i] = file.readShort();
        }
        m_bScanFinished = false;
        m_bScanCancelled = false;
        m_strBarcodeResult = "";
        m_strBarcodeType = "";
        nError = 0;
        enabled_perms = false;
        // From API 23 camera access is a runtime permission, so it is checked now; older versions
        // treat it as granted at install time.
        if(Build.VERSION.SDK_INT>22)
        {
            enabled_perms = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.CAMERA);
        }else{
            enabled_perms = true;
        }
        // Default symbol list; it is not sent unless scanMode is set.
        scanSymbols = new int[]{0};
        scanMode = "";
        //Crosshair
        cross_borderColor = 0xFF10FF20;
        cross_borderLength = 60;
        cross_borderWidth = 4;
        cross_laserColor = 0xFFFF0000;
        cross_showToast = false;
        cross_readMode = false;
        return false;
    }

    @Override
    public void destroyRunObject(boolean bFast) {
		
    }
	
	@Override
    public int handleRunObject() {
		return 2;
	}

    @Override
    public void pauseRunObject() {

    }

    @Override
    public void continueRunObject()
    {
	    // Called when the app comes back from the scanner. The options are restored before any
	    // result event is pushed.
	    RestoreBack();
	    RestoreAutoEnd();

	    //handle return
	    if(flag_return!=0)
	    {
		    // The count is captured just before pushEvent, so the condition methods see equal
		    // counts while this push is evaluated.
		    ScanEventCount = ho.getEventCount();
            switch(flag_return)
            {
                case 1:
                    ho.pushEvent(CNDONSCANOK, 0);
                    break;
                case 2:
                    ho.pushEvent(CNDONSCANCANCEL, 0);
                    break;
                case 3:
                    ho.pushEvent(CNDONSCANERROR, 0);
                    break;
            }
            // Reset so the same outcome is not pushed again on a later resume.
            flag_return = 0;
	    }
        MMFRuntime.inst.mainView.requestFocus();
    }
	
    /**
     * Returns null when the array is empty, the index is -1 or not below the length, the handle
     * has no image, or the image has no raw pixels. Because actSetChImage clamps to images_number
     * inclusive, an index of 3 with 3 images gives null here.
     */
    private Bitmap getBitmapfromImageNumber(int number, short [] Imgs)
    {
		Bitmap image;
		try
        {
            if (Imgs.length > 0 && number != -1 && number < Imgs.length)
            {
                //Get image from Image-Bank
                CImage cImage = ho.getImageBank().getImageFromHandle(Imgs[number]);
                if(cImage == null)
	        {
		        return null;
	        }
				
	        // Get raw pixel data and copy to the bitmap.
	        int[] pixels = cImage.getRawPixels();
	        if(pixels == null)
	        {
		        return null;
	        }
	        image = Bitmap.createBitmap(cImage.getWidth(), cImage.getHeight(), cImage.getFormat());
	        // Copies the pixels row by row with a stride equal to the image width.
	        image.setPixels(pixels, 0, cImage.getWidth(), 0, 0, cImage.getWidth(), cImage.getHeight());
	        return image;
            }
        }
        catch(NumberFormatException nfe)
        {
            System.out.println("Could not parse " + nfe);
        }
		return null;
    }

	public void launchScanner()
	{
        if(isCameraAvailable())
		{
            Intent intent = new Intent(MMFRuntime.inst, ZBarScannerActivity.class);
            intent.putExtra("ButtonText", button_text);
            intent.putExtra("textColor", button_txtColor);
            intent.putExtra("textSize", button_txtFontSize);
            intent.putExtra("topColor", button_topColor);
            intent.putExtra("botColor", button_bottomColor);
            intent.putExtra("borColor", button_borderColor);
            intent.putExtra("cursorAuto", crosshair_auto);
            intent.putExtra("cursorMode", crosshair_mode);
            intent.putExtra("crossBorderColor", cross_borderColor);
            intent.putExtra("crossBorderLength", cross_borderLength);
            intent.putExtra("crossBorderWidth", cross_borderWidth);
            intent.putExtra("crossLaserColor", cross_laserColor);
            intent.putExtra("toastMessage", cross_showToast);
            intent.putExtra("readMode", cross_readMode);
            Bundle bundle = new Bundle();

            float sx = MMFRuntime.inst.scaleX;
            float sy = MMFRuntime.inst.scaleY;

            // Scales the crosshair from app to screen units and truncates. For example, posX 100,
            // sizeW 200 and scaleX 1.5 give left 150 and right 450.
            int left = (int)(crosshair_posX * sx);
            int top = (int)(crosshair_posY * sy);
            int right = (int)((crosshair_posX + crosshair_sizeW) * sx);
            int bottom = (int)((crosshair_posY + crosshair_sizeH) * sy);

            Rect crosshair = new Rect(left, top, right, bottom);
            bundle.putParcelable("cursorRect", crosshair);

            intent.putExtras(bundle);

            // The bitmap is encoded as PNG at quality 100 and recycled after encoding. The
            // cursorImage extra is left out when no image is found.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap bmp = getBitmapfromImageNumber(crosshair_image, images);
            if(bmp != null) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                bmp.recycle();
                intent.putExtra("cursorImage", byteArray);
            }
            // Cleared just before the activity starts. The back bit is restored in
            // onActivityResult and both bits are restored in continueRunObject.
            SuspendBack();
            SuspendAutoEnd();
            if(scanMode.length()>0)
            {
                intent.putExtra(ZBarConstants.SCAN_MODES, scanSymbols);
            }
            MMFRuntime.inst.startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        }
        else{
            // With no camera, the error event is pushed at once and no activity starts;
            // ScanEventCount is not updated on this path.
            nError = 1004;
            ho.pushEvent(CNDONSCANERROR, 0);
        }

	}

    /**
     * Checks only the hardware feature, not permission; permission is handled in actStartScan.
     */
    public boolean isCameraAvailable() {
        if (MMFRuntime.inst.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
        switch( requestCode )
		{
            case ZBAR_SCANNER_REQUEST:
            case ZBAR_QR_SCANNER_REQUEST:
                // Stores the scanned text and symbol type and queues the OK outcome for
                // continueRunObject.
                if( resultCode == Activity.RESULT_OK )
                {
                    nError = 0; // No error
                    m_strBarcodeResult = intent.getStringExtra(ZBarConstants.SCAN_RESULT);
                    m_strBarcodeType = intent.getStringExtra(ZBarConstants.SCAN_RESULT_TYPE);
                    flag_return=1;
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // A cancel with a null intent leaves flag_return at 0, so no condition fires.
                    // With an intent, 1002 counts as a user cancel and any other number, including
                    // the default 0, counts as an error.
                    if(intent!=null)
					{
						nError = intent.getIntExtra(ZBarConstants.ERROR_NUMBER,0);
                        if(nError!=1002){
							flag_return=3;
							
							}
						else{
                            flag_return=2;
							}
						m_strBarcodeResult = "";
					}
                }
                break;
        }
        // Only the back bit is restored here; the 0x400 bit waits for continueRunObject.
        RestoreBack();
    }

    /// CONDITIONS
    @Override
	public boolean condition(int num, CCndExtension cnd) {
		switch (num) {
		case CNDONSCANOK:
			return cndOnScanOK(cnd);
		case CNDONSCANCANCEL:
			return cndOnScanCANCEL(cnd);
        case CNDONSCANERROR:
            return cndOnScanError(cnd);
		default:
			return false;
		}
	}

    /// ACTIONS
	@Override
	public void action(int num, CActExtension act) {
		switch (num) {
		case ACTSTARTSCAN:
			actStartScan(act);
			break;
		case ACTSETCHMODE:
			actSetChMode(act);
			break;
		case ACTSETCHIMAGE:
			actSetChImage(act);
			break;
		case ACTSETCHAUTOPOS:
			actSetChAutoPos(act);
			break;
		case ACTSETCHPOS:
			actSetChPos(act);
			break;
		case ACTSETCHSIZE:
			actSetChSize(act);
			break;
		case ACTSETBTTEXT:
			actSetBtText(act);
			break;
		case ACTSETBTTXTCOLOR:
			actSetBtTxtColor(act);
			break;
		case ACTSETBTTXTFONTSIZE:
			actSetBtTxtFontSize(act);
			break;
		case ACTSETBTGRDCOLOR:
			actSetBtGrdColor(act);
			break;
		case ACTSETBTBRDCOLOR:
			actSetBtBrdColor(act);
			break;
            case ACTSETSCANMODE:
                actSetScanMode(act);
                break;
            case ACTSETBORDERCOLOR:
                actSetBorderColor(act);
                break;
            case ACTSETBORDERLENGTH:
                actSetBorderLength(act);
                break;
            case ACTSETBORDERWIDTH:
                actSetBorderWidth(act);
                break;
            case ACTSETLASERCOLOR:
                actSetLaserColor(act);
                break;
            case ACTSETSHOWTOAST:
                actSetShowToast(act);
                break;
            case ACTSETREADMODE:
                actSetReadMode(act);
                break;
    	}
	}

    /// EXPRESSIONS
	@Override
	public CValue expression(int num) {
		switch (num) {
		case EXPRESULTSTRING:
			return expResultString();
		case EXPERROR:
			return expError();
		case EXPRESULTTYPE:
			return expResultType();
		}
		return null;
	}

    /*
        Conditions
     */

    private boolean cndOnScanOK(CCndExtension cnd)
    {
        // When bit 2 of hoFlags is set the condition is true outright. Otherwise it holds only
        // when the current event count matches the one saved in continueRunObject. Which of the
        // three conditions fires depends on the code passed to pushEvent.
        if ((ho.hoFlags & 2) != 0) {
            return true;
        }
        return ho.getEventCount() == ScanEventCount;
    }

    /**
     * Same test as cndOnScanOK; only the pushed condition code tells it apart.
     */
    private boolean cndOnScanCANCEL(CCndExtension cnd)
    {
        if ((ho.hoFlags & 2) != 0) {
            return true;
        }
        return ho.getEventCount() == ScanEventCount;
    }

    /**
     * Same test again, reached by either pushed error event.
     */
    private boolean cndOnScanError(CCndExtension cnd)
    {
        if ((ho.hoFlags & 2) != 0) {
            return true;
        }
        return ho.getEventCount() == ScanEventCount;
    }

    /*actions*/

    private void actStartScan(CActExtension act)
    {
        // enabled_perms is set only in createRunObject, so a grant here does not update it and the
        // next start asks again. On denial nothing runs and no error event is pushed.
        if(!enabled_perms)
        {
            MMFRuntime.inst.askForPermission(new String[]{Manifest.permission.CAMERA},new PermissionsResultAction() {

                @Override
                public void onGranted() {
                    launchScanner();
                }

                @Override
                public void onDenied(String permission) {

                }
            });
        }else{
            launchScanner();
        }
    }

    private void actSetChMode(CActExtension act)
    {
        // Any non-zero parameter turns the mode on.
        crosshair_mode = false;
        if(act.getParamExpression(rh,0) != 0){
            crosshair_mode = true;
        }
    }

    private void actSetChImage(CActExtension act)
    {
        // Clamped to 0..images_number. The upper bound equals the array length, which
        // getBitmapfromImageNumber rejects, so that value sends no image.
        crosshair_image = act.getParamExpression(rh,0);
        crosshair_image = Math.max(0, crosshair_image);
        crosshair_image = Math.min(crosshair_image, images_number);
    }

    private void actSetChAutoPos(CActExtension act)
    {
        // Inverted mapping: 0 keeps automatic positioning, and any non-zero value turns it off.
        crosshair_auto = true;
        if(act.getParamExpression(rh,0) != 0){
            crosshair_auto = false;
        }
    }

    private void actSetChPos(CActExtension act)
    {
        // Stored in app coordinates; launchScanner scales them by the runtime scale factors.
        crosshair_posX = act.getParamExpression(rh,0);
        crosshair_posY = act.getParamExpression(rh,1);
    }

    private void actSetChSize(CActExtension act)
    {
        // Width and height are added to the position before scaling, so the size scales with it.
        crosshair_sizeW = act.getParamExpression(rh,0);
        crosshair_sizeH = act.getParamExpression(rh,1);
    }

    private void actSetBtText(CActExtension act)
    {
        button_text = act.getParamExpString(rh,0);
    }

    private void actSetBtTxtColor(CActExtension act)
    {
        button_txtColor = act.getParamColour(rh,0);
    }

    private void actSetBtTxtFontSize(CActExtension act)
    {
        button_txtFontSize = act.getParamExpression(rh,0);
    }

    private void actSetBtGrdColor(CActExtension act)
    {
        button_topColor = act.getParamColour(rh,0);
        button_bottomColor = act.getParamColour(rh,1);
    }

    private void actSetBtBrdColor(CActExtension act)
    {
        button_borderColor = act.getParamColour(rh,0);
    }

    private void actSetScanMode(CActExtension act)
    {
        // Normalises the list. For example, " 1, ,13,," loses its spaces to become "1,,13,,",
        // collapses to "1,13,", drops the trailing comma to "1,13", and parses to {1,13}.
        scanMode = act.getParamExpString(rh,0);
        scanMode = scanMode.replaceAll(" ","");
        scanMode = scanMode.replaceAll(",,",",");
        if(scanMode.endsWith(","))
        {
            scanMode = scanMode.substring(0, scanMode.length() - 1);
        }
        int index = 0;
        // Cleared here and rebuilt in both branches below.
        scanSymbols = null;
        if(scanMode.length()>0)
        {
            String [] codes = scanMode.split(",");
            scanSymbols=new int[codes.length];
            for(String code : codes)
            {
                // An empty or non-numeric entry is skipped.
                try
                {
                    // Entries that fail to parse, such as "x" in "1,x,13", are skipped without
                    // advancing index, so that input yields {1,13}.
                    scanSymbols [index] = Integer.parseInt(code);
                    index++;
                }
                catch(NumberFormatException e)
                {
                }
            }
            // Trims the array to the number of codes that actually parsed; it may end up empty.
            scanSymbols = Arrays.copyOf(scanSymbols, index);
        }else{
            // An empty list falls back to {0}, and launchScanner then sends no SCAN_MODES extra.
            scanSymbols = new int[]{0};
        }
    }

    private void actSetBorderColor(CActExtension act)
    {
        cross_borderColor = act.getParamColour(rh,0);
    }

    private void actSetBorderLength(CActExtension act)
    {
        cross_borderLength = act.getParamExpression(rh,0);
    }

    private void actSetBorderWidth(CActExtension act)
    {
        cross_borderWidth = act.getParamExpression(rh,0);
    }

    private void actSetLaserColor(CActExtension act)
    {
        cross_laserColor = act.getParamColour(rh,0);
    }

    private void actSetShowToast(CActExtension act)
    {
        // Any non-zero parameter enables it; the flag is passed as the toastMessage extra.
        cross_showToast = act.getParamExpression(rh,0) != 0;
    }

    private void actSetReadMode(CActExtension act)
    {
        // Any non-zero parameter enables it; the flag is passed as the readMode extra.
        cross_readMode = act.getParamExpression(rh,0) != 0;
    }

    /*
        EXPRESSIONS
     */
    private CValue expResultString()
    {
        // Holds "" until a scan succeeds, and is reset to "" on a cancel or error that returns an
        // intent.
        expRet.forceString(m_strBarcodeResult);
        return expRet;
    }

    private CValue expError()
    {
        // Reads nError as last set by createRunObject, launchScanner or onActivityResult.
        expRet.forceInt(nError);
        return expRet;
    }

    private CValue expResultType()
    {
        // Keeps the last successful type; a cancel or error does not clear it.
        expRet.forceString(m_strBarcodeType);
        return expRet;
    }

}
