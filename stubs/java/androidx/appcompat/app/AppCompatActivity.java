// Stand-in for androidx.appcompat's AppCompatActivity: the window's own action bar as the support action bar.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {

    /**
     * The window's action bar, or null when the theme gives the window none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
