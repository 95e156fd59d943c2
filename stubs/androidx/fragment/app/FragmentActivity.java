// Stand-in for androidx.fragment.app.FragmentActivity (AAR, not on Maven Central). The app uses no fragment
// member of it, only the Activity it is.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
