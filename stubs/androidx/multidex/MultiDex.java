// Stand-in for androidx.multidex.MultiDex (AAR, not on Maven Central): only the member the app calls.
// On API 21+ (this app's minSdk is 23) the runtime loads every dex file itself, so install has nothing to do,
// exactly as the library's own install does on such a VM.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
        // native multidex support: all secondary dex files are already loaded by the runtime
    }
}
