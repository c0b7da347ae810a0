/*
 * Drives a VideoEditorView through a scripted session on Robolectric and prints what a user would
 * see after each action, asserting nothing. Setup registers the clip's media info, a front camera
 * and the camera and audio permissions before the editor is built, then adds the five controls and
 * sets the layout. click() presses a button by id. step() advances the main looper by a wait and
 * then prints the state, the time labels, and which buttons and panels show. So each printed line
 * reflects the timers that ran during that wait.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventNotifier;
import com.galvera.Galvera.view.videoplayer.controls.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Example of the video editor, with Robolectric's MediaPlayer shadow playing Android's part; it
 * prints each step. Run: mvn -q test -Dtest=VideoEditorExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvera.Galvera.view.videoplayer.controls")
public class VideoEditorExample {
    static final String VIDEO = "file:///sdcard/replay.mp4";
    Application app = RuntimeEnvironment.getApplication();
    VideoEditorView editor;

    @Test
    public void run() {
        Galvera.start(app);
        EventNotifier.setListener((view, name) -> System.out.println("  event sent to the app: " + name));
        // MediaInfo takes the duration and the preparation delay in ms: a 95 s clip, prepared 800
        // ms after its path is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(95000, 800));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Both permissions are granted before the editor exists, so the button loop at the end
        // prints face cam and microphone state with no permission answer given.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new VideoEditorView(activity);
        for (VideoPlayerControl control : new VideoPlayerControl[] {new EditorButtonsView(activity), new TrimmerView(activity),
                new ProcessingView(activity), new FaceCamTimelineView(activity), new PlaybackControlView(activity)}) {
            editor.addControl(control);
        }
        activity.setContentView(editor);
        step("controls added", 0);
        editor.setVideoPath(VIDEO);
        step("video given (1:35 long)", 0);
        // The 800 ms wait matches the preparation delay, so this is the first line printed after
        // preparation ends.
        step("prepared", 800);
        click(R.id.galveraControlPlayButton);
        step("play, 10 s later", 10000);
        click(R.id.galveraControlPauseButton);
        step("pause", 0);
        View slider = editor.findViewById(R.id.videoRangeSlider);
        // A press at half the slider's width, with y at 1 and both event times taken from the
        // current uptime.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1, 0));
        System.out.println("timeline slider moved to the middle: seek");
        click(R.id.galveraControlPlayButton);
        step("play, 1 s later", 1000);
        // After the seek to about the middle, roughly 47 s remain, so 61 s of play reaches the end
        // and replay shows.
        step("play to the end", 60000);
        click(R.id.galveraControlReplayButton);
        step("replay, 2 s later", 2000);
        for (int button : new int[] {R.id.editorBrowseButton, R.id.editorShareButton, R.id.galveraShowFaceCamButton, R.id.galveraShowMicrophoneAvatar}) {
            click(button);
            // getNextStartedActivity takes intents off a queue in order. When a click opened
            // nothing it returns null, printed as none.
            Intent page = shadowOf(app).getNextStartedActivity();
            System.out.println("  page opened: " + (page == null ? "none" : page.getStringExtra("url"))
                    + ", face cam shown: " + (editor.faceCamPreview != null && editor.faceCamPreview.getParent() == editor)
                    + ", microphone recording: " + (editor.microphoneRecorder != null));
        }
    }

    /**
     * Expects a TextView at that id and prints its label before clicking it.
     */
    void click(int id) {
        TextView button = editor.findViewById(id);
        System.out.println("click " + button.getText());
        button.performClick();
    }

    void step(String what, long waitMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        StringBuilder shown = new StringBuilder();
        // Lists whichever of play, pause and replay are showing, by their text.
        for (int id : new int[] {R.id.galveraControlPlayButton, R.id.galveraControlPauseButton, R.id.galveraControlReplayButton}) {
            TextView button = editor.findViewById(id);
            if (button.isShown()) {
                shown.append(' ').append(button.getText());
            }
        }
        System.out.println(what + ": state " + editor.getState() + ", time "
                + ((TextView) editor.findViewById(R.id.videoTimeElapsedTextView)).getText() + " played / "
                + ((TextView) editor.findViewById(R.id.videoTimeLeftTextView)).getText() + " left, button" + shown
                + (editor.findViewById(R.id.editorBrowseButton).isShown() ? ", editor buttons shown" : "")
                + (editor.getControl("processing").getView().isShown() ? ", processing shown" : ""));
    }
}
