package com.velteno.liboffers.gui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.velteno.SdkTestRunner.class)
public class ThemeTest {

    @Test
    public void shippedThemeGivesEveryLayoutTheSameTypedKeysAndTabletsBiggerBubbles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().setTheme("bubbles");
        Theme theme = ThemeManager.getInstance().activeTheme();

        HashMap<String, Object> phone = theme.hashMapWithContentsOfXMLFile("bubble.xml", context, "data/layout");
        HashMap<String, Object> tablet = theme.hashMapWithContentsOfXMLFile("bubble.xml", context, "data/layout-large");

        assertEquals(27, phone.size());
        assertEquals(phone.keySet(), tablet.keySet());
        assertEquals(128.0f, phone.get("size"));
        assertEquals(160.0f, tablet.get("size"));
        assertEquals(Boolean.TRUE, phone.get("reflectionsEnabled"));
        assertEquals(2, phone.get("cornerPulseIconCount"));
        assertEquals(0.65f, phone.get("iconScale"));
        assertTrue(SceneNode.class.isAssignableFrom(Class.forName((String) phone.get("emitterClassName"))));
        // Each image the data names is in the theme
        for (String image : new String[] {"image", "reflection", "popSprayImage", "popSplashImage", "cornerHighlightImage"}) {
            theme.openAsset((String) phone.get(image), context).close();
        }
    }
}
