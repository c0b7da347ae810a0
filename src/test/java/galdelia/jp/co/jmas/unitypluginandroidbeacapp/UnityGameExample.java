/*
 * Calls androidGaldeliaBinding's static methods in the order a game would and prints each return
 * value. Update events run first, with control data and an events list passed under one version,
 * and the test waits for the update listener's onFinished. Scanning starts only after that: custom
 * logs go out once scanning is seen, and activation data is cleared at the end.
 */
package galdelia.jp.co.jmas.unitypluginandroidbeacapp;

import static com.galdelia.SdkTestSupport.*;

import android.app.Application;

import com.galdelia.JBCPException;
import com.galdelia.UpdateEventsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a Unity game's part: calls the binding's statics in a game's order and prints each result.
 * bash stubs/run.sh mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private static void print(String call, Object result) {
        System.out.println("[unity] " + call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = prepare();
        print("initializeGaldelia", androidGaldeliaBinding.initializeGaldelia(app, TOKEN, SECRET));
        print("getDeviceId", androidGaldeliaBinding.getDeviceId());

        // A one-element array lets the anonymous listener set a flag that the await polls, since
        // captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        androidGaldeliaBinding.setUpdateEventsListener(new UpdateEventsListener() {
            @Override
            public void onProgress(int max, int value) {
            }

            @Override
            public void onFinished(JBCPException exception) {
                print("UpdateEventsListener.onFinished", exception.getCode());
                done[0] = true;
            }
        });
        // Approves every update request.
        androidGaldeliaBinding.setShouldUpdateEventsListener(args -> true);
        androidGaldeliaBinding.setFireEventListener(event -> print("FireEventListener.fireEvent", event));
        // Current time in seconds, passed as the version to both putControl and putEvents.
        int version = (int) (System.currentTimeMillis() / 1000);
        putControl(version, null);
        putEvents(version, "[" + event(5, 6, 1) + "]");
        print("startUpdateEvents", androidGaldeliaBinding.startUpdateEvents());
        await("update", 20000, () -> done[0]);

        serveScanService(app);
        print("setAdditionalLog", androidGaldeliaBinding.setAdditionalLog("player level 3"));
        print("startScan", androidGaldeliaBinding.startScan());
        await("scan", 10000, () -> scanning());
        print("sendCustomLog", androidGaldeliaBinding.sendCustomLog("stage cleared"));
        // Text with angle brackets, which the call is expected to refuse.
        print("sendCustomLog (refused text)", androidGaldeliaBinding.sendCustomLog("<stage>"));
        print("stopScan", androidGaldeliaBinding.stopScan());
        print("clearActivationData", androidGaldeliaBinding.clearActivationData());
        print("getDeviceId", androidGaldeliaBinding.getDeviceId());
    }
}
