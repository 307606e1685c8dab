package io.github.raltanix.codexbridge;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0.1.0", activity.appVersion());
        new SettingsUi(SettingsUi.themed(activity));
        assertNotEquals(0, activity.getResources().getIdentifier("ic_more", "drawable", activity.getPackageName()));
        assertNotNull(activity.getDrawable(activity.getResources().getIdentifier("ic_more", "drawable", activity.getPackageName())));
    }
}
