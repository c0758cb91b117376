/*
 * Checks the guide screen's lifecycle under Robolectric. After setup, the title and both buttons
 * are shown, the enter-guide flag is set, and two services were started: the float-window service
 * first, then the location service. Destroying the activity clears the flag. Fixtures.reset() runs
 * first so static state left by an earlier test cannot leak in.
 */
package com.alnora.szgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.service.LocalLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    @Test
    public void startShowsTheScreenAndStartsBothServicesUntilDestroyed() {
        ActivityController<NewGuidMapActivity_SdkMapNew> controller = Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup();
        NewGuidMapActivity_SdkMapNew activity = controller.get();
        assertEquals("Tour Guide", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_spot_list).isShown());
        assertTrue(activity.findViewById(R.id.btn_categories).isShown());
        assertTrue(NewGuidMapActivity_SdkMapNew.getEnterGuideUI());
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService pops the shadow's queue of started intents, so these two
        // assertions also fix the start order.
        assertEquals(FloatWindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LocalLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The flag read next is static, so it would carry into later tests unless destroying the
        // activity clears it.
        controller.destroy();
        assertFalse(NewGuidMapActivity_SdkMapNew.getEnterGuideUI());
    }
}
