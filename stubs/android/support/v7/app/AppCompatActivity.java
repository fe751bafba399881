// Stand-in for the support library's AppCompatActivity, which no registry here serves:
// a plain Activity, as much of it as this app uses.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, whereas the support library class adds a support action bar.
 */
public class AppCompatActivity extends Activity {
}
