/*
 * Robolectric tests of the kinesiology flow: question page, live capture of two steps, and result
 * page, all against a BackendServer. setUp creates a user and writes the user number and server
 * URLs straight into G, so each test opens KinesiologyActivity without signing in. It also makes
 * every media source 300 ms long and registers an accelerometer. Pages are chained by taking each
 * started intent and building the next activity from it. During capture, until keeps calling
 * playPhone, which writes each step's recording file and feeds accelerometer events while tracking
 * is on. The tests then read what the server stored in userData and uploadFiles.
 */
package com.zalsanor.levrosh.activities.kinesiology;

import static com.zalsanor.levrosh.TestSupport.field;
import static com.zalsanor.levrosh.TestSupport.startBackend;
import static com.zalsanor.levrosh.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.EditText;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class KinesiologyTest {
    private BackendServer server;
    /**
     * Kept as a field so playPhone can send events to whatever listener the live activity
     * registered.
     */
    private SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        server = startBackend();
        // Setting these G fields directly puts each test in a logged-in state on this server
        // without going through SignInActivity.
        G.g_UsrNum = server.addUser("ann@example.com", "secret", "Ann", "Lee");
        G.g_ServerUrl = server.apiUrl();
        G.g_UploadUrl = server.baseUrl() + "/upload";
        // MediaInfo(300, 0) gives every source a 300 ms duration and no preparation delay, so each
        // prompt finishes quickly in test time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer registered, getDefaultSensor(TYPE_ACCELEROMETER) returns a sensor
        // that events can be addressed to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private KinesiologyActivity startSessionPage() throws Exception {
        KinesiologyActivity page = Robolectric.buildActivity(KinesiologyActivity.class).setup().get();
        // Both the session response in G and the action bar title must be set before the page is
        // used.
        until(() -> G.g_SessionResp != null && page.getSupportActionBar().getTitle() != null);
        return page;
    }

    private KinesiologyLiveActivity startLive(String question) throws Exception {
        return startLive(startSessionPage(), question);
    }

    private KinesiologyLiveActivity startLive(KinesiologyActivity page, String question) {
        ((EditText) page.findViewById(R.id.edt_question)).setText(question);
        // getNextStartedActivity consumes the intent, so a second startLive on the same page gets
        // the intent of the second click. The header is the fixed prompt, not the typed question.
        page.findViewById(R.id.btn_start).performClick();
        Intent live = shadowOf(page).getNextStartedActivity();
        assertEquals("What is your question?", live.getStringExtra("header"));
        return Robolectric.buildActivity(KinesiologyLiveActivity.class, live).setup().get();
    }

    private boolean tracking(KinesiologyLiveActivity live) throws Exception {
        // field reads the private member through TestSupport, so a rename in
        // KinesiologyLiveActivity breaks these tests.
        return field(live, "mAccTracking");
    }

    /** The phone's part while capture runs: an accelerometer event each turn, and the recording's bytes. */
    private void playPhone(KinesiologyLiveActivity live, long[] captureDelays) throws Exception {
        // captureDelays[step] works as a timer. It is set to minus the uptime when the recording
        // file first appears, then the uptime is added on the first call that sees tracking. For
        // example, a file at 1000 ms and tracking at 1200 ms gives 200.
        int step = field(live, "mRecNumber");
        if (field(live, "mRecordingNow")) {
            File recording = new File((String) field(live, "mCurRecFile"));
            // Only the first call in a step writes the file, so the timer start is set once per
            // step.
            if (!recording.exists()) {
                Files.write(recording.toPath(), ("voice of step " + step).getBytes());
                captureDelays[step] = -SystemClock.uptimeMillis();
            }
        }
        if (tracking(live)) {
            // A value that is already non-negative is final, so later events in the same step
            // leave it unchanged.
            if (captureDelays[step] < 0) {
                captureDelays[step] += SystemClock.uptimeMillis();
            }
            // Every event carries the same three values, so each stored sample is identical. That
            // is why param8 and param9 below are one five-character group repeated.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {9.8f, -1.5f, 0.25f}).build());
        }
    }

    @Test
    public void sessionStoresBothStepsAndEndsOnTheResultPage() throws Exception {
        KinesiologyLiveActivity live = startLive("Will it rain?");
        // Indexed by step number, so slots 1 and 2 are used and slot 0 stays unused.
        long[] captureDelays = new long[3];

        // Each poll both plays the phone's part and checks for the result page, so capture
        // advances only while the test waits here.
        until(() -> {
            playPhone(live, captureDelays);
            return shadowOf(live).peekNextStartedActivity() != null;
        });

        List<Map<String, String>> rows = server.userData;
        assertEquals(4, rows.size());
        assertEquals("1", rows.get(0).get("param3"));
        assertEquals("2", rows.get(3).get("param5"));
        assertEquals("Will it rain?", rows.get(3).get("param6"));
        assertEquals("02980".repeat(10), rows.get(0).get("param8"));
        assertEquals("01850".repeat(10), rows.get(0).get("param9"));
        String session = rows.get(0).get("param2");
        // The upload name joins user number, session and step. For example, user 7 and session "s"
        // give "7_s_2.3gp". Two files means one upload per step.
        assertEquals("voice of step 2", new String(server.uploadFiles.get(G.g_UsrNum + "_" + session + "_2.3gp")));
        assertEquals(2, server.uploadFiles.size());
        assertEquals(500, shadowOf((Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // each step starts capture at its own accelerometer starting timer
        assertEquals(0, captureDelays[1]);
        assertEquals(200, captureDelays[2], 10);

        Intent result = shadowOf(live).getNextStartedActivity();
        assertEquals("Will it rain? (2 s, 2 s)", result.getStringExtra("header"));
        KinesiologyResultActivity page = Robolectric.buildActivity(KinesiologyResultActivity.class, result).setup().get();
        // The result page loads its picture and audio asynchronously, so both are awaited before
        // the title and the data source are checked.
        until(() -> ((ImageViewTouch) page.findViewById(R.id.img_view)).getDrawable() != null);
        assertEquals("Will it rain? (2 s, 2 s)", page.getSupportActionBar().getTitle());
        until(() -> shadowOf(G.g_Player).isReallyPlaying());
        assertEquals(DataSource.toDataSource(server.baseUrl() + "/files/prompt.wav"), shadowOf(G.g_Player).getDataSource());
    }

    @Test
    public void anEmptyQuestionStartsNoSession() throws Exception {
        KinesiologyActivity page = startSessionPage();
        page.findViewById(R.id.btn_start).performClick();

        assertEquals("Please enter your question", ShadowToast.getTextOfLatestToast());
        // Null means the button started nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aSessionLeftWithBackCanBeStartedAgain() throws Exception {
        KinesiologyActivity page = startSessionPage();
        // Leaving the first live page with back must not block a second start from the same
        // question page. G.g_Player is shared, so it must play again.
        startLive(page, "Will it rain?").onBackPressed();

        startLive(page, "Will it rain?");
        until(() -> shadowOf(G.g_Player).isReallyPlaying());
    }

    @Test
    public void continueSkipsToCaptureAndReplyStartsStepOneAgain() throws Exception {
        KinesiologyLiveActivity live = startLive("Will it rain?");
        // menu_continue goes straight to accelerometer tracking, with the live activity registered
        // as the sensor listener.
        shadowOf(live).clickMenuItem(R.id.menu_continue);
        until(() -> tracking(live));
        assertTrue(shadowOf(sensors).hasListener(live));

        // menu_reply removes every sensor listener, clears mRecorder and replays the session's
        // second_play_audio from G.g_SessionResp.
        shadowOf(live).clickMenuItem(R.id.menu_reply);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertNull(field(live, "mRecorder"));
        until(() -> shadowOf(G.g_Player).isReallyPlaying());
        assertEquals(DataSource.toDataSource((String) G.g_SessionResp.get("second_play_audio")), shadowOf(G.g_Player).getDataSource());
    }

    @Test
    public void resultPictureThatFailsToLoadStillPlaysTheAudio() throws Exception {
        // No earlier page runs in this test, so G.g_Player is created here before the result page
        // uses it.
        G.InitPlayer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KinesiologyResultActivity.class)
                .putExtra("bg", server.baseUrl() + "/files/missing.png")
                .putExtra("header", "Result")
                .putExtra("audio", server.baseUrl() + "/files/prompt.wav");
        // missing.png makes the picture fail while the audio URL stays valid, so playback has to
        // go on after the failure toast.
        Robolectric.buildActivity(KinesiologyResultActivity.class, intent).setup();

        until(() -> "Loading result failed.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> shadowOf(G.g_Player).isReallyPlaying());
        assertNotNull(shadowOf(G.g_Player).getDataSource());
    }
}
