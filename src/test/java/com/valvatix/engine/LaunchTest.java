/*
 * Builds the launcher activity through its full lifecycle with Robolectric. It checks that the
 * application object is a Carrot_JabberApplication, that the activity is resumed and that its
 * title is the app_name string.
 */
package com.valvatix.engine;

import static org.junit.Assert.*;

import com.valvatix.CJA.Carrot_JabberActivity;
import com.valvatix.CJA.Carrot_JabberApplication;
import com.valvatix.CJA.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app's start: the launcher activity opens under the application that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherActivityOpens() {
        Carrot_JabberActivity activity = Robolectric.buildActivity(Carrot_JabberActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof Carrot_JabberApplication);
        assertTrue(activity.isResumed());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }
}
