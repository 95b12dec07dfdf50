// Stand-in for the engine's activity, which runs the engine's native code; the engine itself is
// not part of this project, so this is a plain Activity.
package com.ideateca.core.framework;

import android.app.Activity;

public class NativeApplicationActivity extends Activity {
}
