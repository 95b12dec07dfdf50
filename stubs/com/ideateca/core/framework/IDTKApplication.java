// Stand-in for the engine's application class; the engine itself is not part of this project.
package com.ideateca.core.framework;

import android.app.Application;

public class IDTKApplication extends Application {
}
