/*
 * Checks EnvironmentConfig's lookups: URLs read from the table for the current Environment type,
 * dimension values picked by the screen's diagonal size band, and dp-to-pixel conversions that
 * need a resumed activity, with Robolectric qualifiers setting each screen.
 */
package com.galvera.Galvera.config;

import static org.junit.Assert.*;

import com.galvera.Galvera.Galvera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentConfigTest {

    @Test
    public void urlsComeFromTheEnvironmentsTable() {
        assertFalse(Environment.isDev());
        assertEquals("https://m.videoportal.example", EnvironmentConfig.getUrl("kGalveraBaseWebUrlKey"));
        Environment.setType(Environment.Type.DEV);
        assertTrue(Environment.isDev());
        assertEquals("/feed", EnvironmentConfig.getUrl("kGalveraDefaultPathKey"));
        assertNull(EnvironmentConfig.getUrl("kNoSuchKey"));
        // Environment's type is static, so it is put back for the other tests.
        Environment.setType(Environment.Type.PRODUCTION);
    }

    @Test
    public void dimensionsFollowTheScreenSizeBand() {
        // Diagonal is sqrt(320² + 470²) ≈ 569 dp, and at mdpi 160 dp make an inch, so about 3.55
        // inches.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi"); // 3.5 inches
        assertEquals(365, EnvironmentConfig.getDimensionForDensity(7001));
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi"); // 4.6
        assertEquals(296, EnvironmentConfig.getDimensionForDensity(7001));
        assertEquals(28, EnvironmentConfig.getDimensionForDensity(2001));
        // sqrt(600² + 800²) = 1000 dp, which is 6.25 inches at 160 dp per inch.
        RuntimeEnvironment.setQualifiers("w600dp-h800dp-mdpi"); // 6.25
        assertEquals(365, EnvironmentConfig.getDimensionForDensity(7001));
        assertEquals(36, EnvironmentConfig.getDimensionForDensity(2001));
    }

    @Test
    public void pixelsNeedTheCurrentActivity() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-hdpi"); // 4.6 inches at density 1.5
        Galvera.start(RuntimeEnvironment.getApplication());
        ActivityController<android.app.Activity> activity = Robolectric.buildActivity(android.app.Activity.class).setup();
        assertEquals(15, EnvironmentConfig.dipToPixels(10));
        // 296, the 4.6-inch band's value, times density 1.5 gives 444.
        assertEquals(444, EnvironmentConfig.scaledDipToPixels(7001));
        activity.pause();
        // Once the activity is paused, both conversions give 0.
        assertEquals(0, EnvironmentConfig.dipToPixels(10));
        assertEquals(0, EnvironmentConfig.scaledDipToPixels(7001));
    }
}
