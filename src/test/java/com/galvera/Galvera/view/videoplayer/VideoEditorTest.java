/*
 * Tests VideoEditorView and its five controls under Robolectric, with the MediaPlayer shadow
 * playing the player's part and the main looper's idleFor moving time on. setUp registers a 128.4
 * s clip that prepares 100 ms after its path is set, captures the created player's shadow in
 * media, fakes a front camera, builds the editor in an activity and sets the path, so each test
 * starts before preparation ends. idle() advances the looper clock and touch() touches at a
 * fraction of a view's width. The tests check which controls show, what the player is told, and
 * which pages and events button presses produce.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventNotifier;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.GalveraWebActivity;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.State;
import com.galvera.Galvera.view.videoplayer.controls.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvera.Galvera.view.videoplayer.controls") // their clock is the looper's
public class VideoEditorTest {
    static final String VIDEO = "file:///sdcard/replay.mp4";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener in setUp; the tests read its position and pending seek.
     */
    ShadowMediaPlayer media;
    Activity activity;
    VideoEditorView editor;
    /**
     * Root views of the five controls, kept to check their visibility and layout.
     */
    View buttons, playback, timeline, processing, trimmer;

    @Before
    public void setUp() {
        Galvera.start(app);
        // Duration 128 400 ms and preparation delay 100 ms, the numbers the positions and time
        // labels below are worked from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(128400, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new VideoEditorView(activity);
        EditorButtonsView b = new EditorButtonsView(activity);
        TrimmerView t = new TrimmerView(activity);
        ProcessingView p = new ProcessingView(activity);
        FaceCamTimelineView f = new FaceCamTimelineView(activity);
        PlaybackControlView c = new PlaybackControlView(activity);
        editor.addControl(b);
        editor.addControl(t);
        editor.addControl(p);
        editor.addControl(f);
        editor.addControl(c);
        buttons = b.getView(); trimmer = t.getView(); processing = p.getView(); timeline = f.getView(); playback = c.getView();
        activity.setContentView(editor);
        // Processing stays hidden before a path is set, and processingShowsOnlyWhileIdle expects
        // it visible right after.
        assertEquals(View.GONE, processing.getVisibility());
        editor.setVideoPath(VIDEO);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, int action, float fraction) {
        // x is fraction × width and y is 1. Each touch is a separate event stamped with the
        // current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, fraction * view.getWidth(), 1, 0));
    }

    int shown(int id) {
        return editor.findViewById(id).getVisibility();
    }

    @Test
    public void playbackButtonsFollowStateAndClicksPlayPauseAndReplay() {
        // The playback row stays hidden until preparation, which the 100 ms idle completes.
        assertEquals(View.GONE, playback.getVisibility());
        idle(100);
        assertEquals(State.PREPARED, editor.getState());
        assertEquals(View.VISIBLE, playback.getVisibility());
        assertEquals(View.VISIBLE, shown(R.id.galveraControlPlayButton));
        // The playback row is laid out below the editor buttons row.
        assertEquals(buttons.getId(), ((RelativeLayout.LayoutParams) playback.getLayoutParams()).getRule(RelativeLayout.BELOW));
        editor.findViewById(R.id.galveraControlPlayButton).performClick();
        assertTrue(editor.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.galveraControlPauseButton));
        assertEquals(View.GONE, shown(R.id.galveraControlPlayButton));
        editor.performClick(); // hides the controls
        assertEquals(View.GONE, shown(R.id.galveraControlPauseButton));
        // A second tap brings the controls back so pause can be pressed.
        editor.performClick();
        editor.findViewById(R.id.galveraControlPauseButton).performClick();
        assertEquals(State.PAUSED, editor.getState());
        assertFalse(editor.isPlaying());
        editor.findViewById(R.id.galveraControlPlayButton).performClick();
        // 130 s is longer than the 128.4 s clip, so playback completes.
        idle(130000);
        assertEquals(State.COMPLETED, editor.getState());
        assertEquals(View.VISIBLE, shown(R.id.galveraControlReplayButton));
        touch(trimmer, MotionEvent.ACTION_DOWN, 0.25f); // the min thumb is the nearer
        touch(trimmer, MotionEvent.ACTION_UP, 0.25f);
        // Replay starts at the trim start, 0.25 × 128 400 = 32 100 ms, within 50 ms after 10 ms of
        // play.
        editor.findViewById(R.id.galveraControlReplayButton).performClick();
        idle(10);
        assertEquals(State.STARTED, editor.getState());
        assertEquals(32100, media.getCurrentPositionRaw(), 50);
        editor.trimmingDisabled = true;
        // 32 110 + 100 000 ms passes 128 400, so playback has completed again.
        idle(100000);
        // With trimming disabled, the trimmer's 0.25 no longer counts, and replay is about 10 ms
        // from the start.
        editor.findViewById(R.id.galveraControlReplayButton).performClick();
        idle(10);
        assertEquals(10, media.getCurrentPositionRaw(), 10);
    }

    @Test
    public void timelineFollowsPlaybackAndSeeksFromSlider() {
        idle(100);
        editor.start();
        idle(3000);
        // After 3 s, 0:03 has played and 125.4 s are left, shown as 2:05 with the fraction
        // dropped.
        assertEquals("0:03", ((TextView) timeline.findViewById(R.id.videoTimeElapsedTextView)).getText().toString());
        assertEquals("2:05", ((TextView) timeline.findViewById(R.id.videoTimeLeftTextView)).getText().toString());
        GalveraRangeSlider slider = timeline.findViewById(R.id.videoRangeSlider);
        ((FaceCamTimelineView) editor.getControl("facecamtimeline")).onBufferingUpdate(editor, 50);
        // Buffering reported at 50 percent sets streamProgress to 0.5.
        assertEquals(0.5f, slider.streamProgress, 0f);
        // Each seek now takes 100 ms to finish, so getPendingSeek shows a seek the player has not
        // completed.
        media.setSeekDelay(100);
        touch(slider, MotionEvent.ACTION_DOWN, 0.5f);
        // A press at half width seeks to 0.5 × 128 400 = 64 200 ms.
        assertEquals(64200, media.getPendingSeek(), 100);
        touch(slider, MotionEvent.ACTION_MOVE, 0.75f); // a seek is under way
        idle(100);
        touch(slider, MotionEvent.ACTION_MOVE, 0.75f); // within the debounce
        // Nothing is pending after the second move to 0.75.
        assertEquals(-1, media.getPendingSeek());
        idle(200);
        // 300 ms after the press, a move seeks again, to 0.25 × 128 400 = 32 100 ms.
        touch(slider, MotionEvent.ACTION_MOVE, 0.25f);
        assertEquals(32100, media.getPendingSeek(), 100);
        idle(2000); // playback goes on, and the slider stays under the finger until it lifts
        assertEquals(0.25f, slider.getValue(), 0.001f);
        touch(slider, MotionEvent.ACTION_UP, 0.25f);
        idle(2000);
        // Once released, the slider follows playback again: about 34 100 / 128 400 ≈ 0.266, above
        // 0.26.
        assertTrue(slider.getValue() > 0.26f);
    }

    @Test
    public void processingShowsOnlyWhileIdle() {
        // Right after setUp the clip is still preparing and processing shows. 100 ms later it is
        // prepared and hidden, and starting playback keeps it hidden.
        assertEquals(View.VISIBLE, processing.getVisibility());
        idle(100);
        assertEquals(View.GONE, processing.getVisibility());
        editor.start();
        assertEquals(View.GONE, processing.getVisibility());
    }

    @Test
    public void editorButtonsOpenPagesSendEventsAndToggleWithPermissions() {
        List<String> events = new ArrayList<>();
        EventNotifier.setListener((view, name) -> events.add(name));
        // Browse opens the web page at the base URL plus the default path, passed as the url
        // extra.
        editor.findViewById(R.id.editorBrowseButton).performClick();
        assertEquals("https://m.videoportal.example/feed", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        // With no active network, the share press below opens nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        editor.findViewById(R.id.editorShareButton).performClick(); // offline: nothing
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        editor.findViewById(R.id.editorShareButton).performClick();
        // Two events in all: the offline share press added none.
        assertEquals(List.of("galveraButtonPressed", "shareReplayButtonPressed"), events);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("https://m.videoportal.example/share", share.getStringExtra("url"));
        // The share intent builds the web activity itself, whose WebView is the content's first
        // child.
        GalveraWebActivity page = Robolectric.buildActivity(GalveraWebActivity.class, share).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // A link with the app's own scheme and a path finishes the page and opens the base URL
        // with that path.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "galvera://50001?path=/clip/7");
        assertTrue(page.isFinishing());
        assertEquals("https://m.videoportal.example/clip/7", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        // Denied, so no recorder is made.
        answerPermissions(R.id.galveraShowMicrophoneAvatar, PackageManager.PERMISSION_DENIED);
        assertNull(editor.microphoneRecorder);
        // Granted, so the face cam preview is attached to the editor.
        answerPermissions(R.id.galveraShowFaceCamButton, PackageManager.PERMISSION_GRANTED);
        assertEquals(editor, editor.faceCamPreview.getParent());
        editor.findViewById(R.id.galveraShowMicrophoneAvatar).performClick(); // granted: toggles at once
        assertNotNull(editor.microphoneRecorder);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second press on face cam detaches the preview.
        editor.findViewById(R.id.galveraShowFaceCamButton).performClick();
        assertNull(editor.faceCamPreview.getParent());

        EditorButtonsView row = (EditorButtonsView) editor.getControl("editorbuttons");
        // Of these four states, the buttons row shows only in STARTED.
        for (State state : new State[] {State.RECORDING, State.ERROR, State.IDLE, State.STARTED}) {
            row.onStateChanged(editor, state);
            assertEquals(state == State.STARTED ? View.VISIBLE : View.GONE, buttons.getVisibility());
        }
    }

    /**
     * Presses a button that needs a permission and opens the permission activity from the intent
     * it started. It then gives every requested permission the same answer under request code 1
     * and expects that activity to finish.
     */
    void answerPermissions(int button, int answer) {
        editor.findViewById(button).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        GalveraDevice.PermissionActivity asking = Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, ask).setup().get();
        // The permissions come from what the activity actually requested, so the answer array
        // matches their count.
        String[] permissions = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[permissions.length];
        java.util.Arrays.fill(answers, answer);
        asking.onRequestPermissionsResult(1, permissions, answers);
        assertTrue(asking.isFinishing());
        shadowOf(app).clearNextStartedActivities(); // Android's own permission page
    }
}
