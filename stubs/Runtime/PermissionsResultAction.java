/* Stand-in for the game runtime that hosts the extension: the answer to a permission request. */
package Runtime;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
