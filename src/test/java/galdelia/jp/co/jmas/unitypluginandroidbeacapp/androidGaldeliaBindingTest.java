/*
 * Runs, under Robolectric, one test that calls androidGaldeliaBinding's statics in the order a
 * game would: initialise, register listeners, update events, scan, log, and clear activation data.
 * It checks each return code and the JBCPManager state each call leaves. Later steps build on
 * earlier ones: the manager is fetched only after initialisation returns 0, and the event map is
 * checked only after the update listener reports that it has finished.
 */
package galdelia.jp.co.jmas.unitypluginandroidbeacapp;

import static com.galdelia.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.galdelia.FireEventListener;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.ShouldUpdateEventsListener;
import com.galdelia.UpdateEventsListener;
import com.galdelia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statics that a Unity game calls, in a game's order. */
@RunWith(RobolectricTestRunner.class)
public class androidGaldeliaBindingTest {

    @Test
    public void aGameInitialisesUpdatesScansLogsAndClears() throws Exception {
        Application app = prepare();
        // The wrong secret is tried first and must give 1000; only then is the correct one
        // expected to give 0.
        assertEquals(1000, androidGaldeliaBinding.initializeGaldelia(app, TOKEN, "wrong secret"));
        assertEquals(0, androidGaldeliaBinding.initializeGaldelia(app, TOKEN, SECRET));
        JBCPManager manager = JBCPManager.getManager();

        // A one-element array lets the anonymous listener hand back its exception. A null slot
        // means the update has not finished yet.
        final JBCPException[] done = new JBCPException[1];
        UpdateEventsListener updates = new UpdateEventsListener() {
            @Override
            public void onProgress(int max, int value) {
            }

            @Override
            public void onFinished(JBCPException exception) {
                done[0] = exception;
            }
        };
        FireEventListener fire = event -> { };
        ShouldUpdateEventsListener should = args -> true;
        androidGaldeliaBinding.setUpdateEventsListener(updates);
        androidGaldeliaBinding.setFireEventListener(fire);
        androidGaldeliaBinding.setShouldUpdateEventsListener(should);
        // assertSame requires that the manager holds the very objects the binding was given, not
        // wrappers.
        assertSame(updates, manager.getUpdateEventsListener());
        assertSame(fire, manager.getFireEventListener());
        assertSame(should, manager.getShouldUpdateEventsListener());

        // The current time in seconds is the version passed to both putControl and putEvents.
        int version = (int) (System.currentTimeMillis() / 1000);
        putControl(version, null);
        putEvents(version, "[" + event(3, 4, 1) + "]");
        assertEquals(0, androidGaldeliaBinding.startUpdateEvents());
        // startUpdateEvents returns before the update ends, so the test waits for onFinished. A
        // code of 0 there counts as success, and the one event put in must then be in the map.
        await("events", 20000, () -> done[0] != null);
        assertEquals(0, done[0].getCode());
        assertEquals(1, manager.getLatestBeaconEventMap().size());

        serveScanService(app);
        assertEquals(0, androidGaldeliaBinding.startScan());
        await("scan", 5000, () -> scanning());
        assertEquals(0, androidGaldeliaBinding.stopScan());

        assertEquals(0, androidGaldeliaBinding.setAdditionalLog("from unity"));
        assertEquals(0, androidGaldeliaBinding.sendCustomLog("hello from unity"));
        // The same call must give 1009 for this text, while the text before it gives 0.
        assertEquals(1009, androidGaldeliaBinding.sendCustomLog("<refused>"));

        String id = androidGaldeliaBinding.getDeviceId();
        assertEquals(manager.getDeviceIdentifier(), id);
        // The activation file must change when cleared, yet getDeviceId must still return the same
        // id afterwards.
        String before = Util.readFile(app, "jbcp_activation_data");
        assertEquals(0, androidGaldeliaBinding.clearActivationData());
        assertNotEquals(before, Util.readFile(app, "jbcp_activation_data"));
        assertEquals(id, androidGaldeliaBinding.getDeviceId());
    }
}
