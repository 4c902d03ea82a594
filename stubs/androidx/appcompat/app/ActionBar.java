/* Stand-in for androidx.appcompat, which no registry here serves: wraps the framework's action bar. */
package androidx.appcompat.app;

/**
 * Concrete wrapper here; AppCompat's ActionBar is abstract.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
