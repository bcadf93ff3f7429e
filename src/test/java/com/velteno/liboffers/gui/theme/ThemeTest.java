/*
 * Loads the bubble layout data of the "bubbles" theme from the phone and the large-screen layout
 * folders. It checks that both define the same keys and that the tablet bubble is bigger.
 */
package com.velteno.liboffers.gui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.velteno.SdkTestRunner.class)
public class ThemeTest {

    @Test
    public void shippedThemeGivesTabletsTheSameKeysAndBiggerBubbles() {
        Context context = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().setTheme("bubbles");
        Theme theme = ThemeManager.getInstance().activeTheme();

        HashMap<String, Object> phone = theme.hashMapWithContentsOfXMLFile("bubble.xml", context, "data/layout");
        HashMap<String, Object> tablet = theme.hashMapWithContentsOfXMLFile("bubble.xml", context, "data/layout-large");

        assertEquals(phone.keySet(), tablet.keySet());
        // Both values are cast to Float, so the parsed map must hold that type for "size" or the
        // cast throws.
        assertTrue((Float) tablet.get("size") > (Float) phone.get("size"));
    }
}
