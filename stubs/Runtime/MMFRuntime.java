/* Stand-in for the game runtime that hosts the extension: only what the extension and its screens call. */
package Runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class MMFRuntime extends Activity {
    private static final int PERMISSIONS_REQUEST = 1;

    public static MMFRuntime inst;

    public MMFApp app = new MMFApp();
    public View mainView;
    public float scaleX = 1;
    public float scaleY = 1;

    private PermissionsResultAction permissionsAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        mainView = new View(this);
        mainView.setFocusable(true);
        setContentView(mainView);
    }

    public boolean hasPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForPermission(String[] permissions, PermissionsResultAction action) {
        permissionsAction = action;
        requestPermissions(permissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsAction.onDenied(permissions[i]);
                return;
            }
        }
        if (grantResults.length > 0) // none: the request was interrupted
            permissionsAction.onGranted();
    }

    /** Looks up a resource of this app by "type/name", e.g. "id/toolbar". */
    public int getResourceID(String name) {
        return getResources().getIdentifier(name, null, getPackageName());
    }
}
