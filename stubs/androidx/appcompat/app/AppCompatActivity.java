/* Stand-in for androidx.appcompat, which no registry here serves: the framework's own action bar. */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // New wrapper each call; AppCompat keeps one instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
