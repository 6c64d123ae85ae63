/*
 * Robolectric tests that drive SignInActivity, and SignUpActivity for registration, against a
 * BackendServer started fresh in setUp and stopped in tearDown. Each test checks two things: the
 * app's static state in G, and what the server recorded in phoneReports, users and settings. Most
 * tests begin with startReported, which waits until startup has put the server's API URL into
 * G.g_ServerUrl, so later clicks reach this server. Replies that come over the network are awaited
 * with until, while input checks that toast at once are asserted right after the click.
 */
package com.zalsanor.levrosh.activities;

import static com.zalsanor.levrosh.TestSupport.attachUsbDevice;
import static com.zalsanor.levrosh.TestSupport.startBackend;
import static com.zalsanor.levrosh.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.activities.kinesiology.KinesiologyActivity;
import com.zalsanor.levrosh.core.G;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * A new server for each test, so its phoneReports and users lists start empty; the tests index
     * them from 0 on that basis.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, because activity startup already talks to it.
        server = startBackend();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until
     * G.g_ServerUrl equals this server's API URL, so no caller clicks before the startup exchange
     * has set the URLs.
     */
    private SignInActivity startReported() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        until(() -> G.g_ServerUrl != null && G.g_ServerUrl.equals(server.apiUrl()));
        return activity;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * peekNextStartedActivity only looks, so the wait does not consume the intent.
     * getNextStartedActivity then removes it, so a second call waits for a further start.
     */
    private Intent nextStarted(Activity activity) throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startReportsPhoneStatusAndTakesTheServerUrls() throws Exception {
        startReported();

        // The first report is the one sent at startup; the assertions pin the raw strings it sent,
        // not any parsed value.
        Map<String, String> report = server.phoneReports.get(0);
        assertEquals("80.0", report.get("param6"));
        assertEquals("1.0", report.get("param9"));
        assertTrue(report.get("param5").startsWith("(47 22"));
        assertEquals(server.baseUrl() + "/upload", G.g_UploadUrl);
    }

    @Test
    public void newerVersionOnTheServerExits() throws Exception {
        // Set before the activity is built, so the version check at startup already sees it.
        server.settings.setProperty("last_software_version", "2.0.3");
        // Built without startReported, because this test waits for the activity to finish rather
        // than for the server URL.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        until(activity::isFinishing);
        assertEquals("Please Download Latest Version of this App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLocationWithGpsOffAsksForGpsAndReportsOnceItIsOn() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Without a last known GPS fix and with GPS off, startup shows the GPS dialog and sends no
        // report, as the next assertions check.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Enable required", shadowOf(dialog).getMessage());
        assertTrue(server.phoneReports.isEmpty());

        // the location settings screen answers cancelled, whatever the user did there
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the settings screen is started
        // for a result before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // GPS is switched on before the result is delivered, so whatever the activity checks on
        // return finds the provider enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        // simulateLocation hands the fix to the registered location listeners; the first phone
        // report is expected only after this.
        shadowOf(locations).simulateLocation(here);
        until(() -> !server.phoneReports.isEmpty());
    }

    @Test
    public void loginChecksInputThenOpensKinesiology() throws Exception {
        // addUser returns the number the server gives the user; after login it must appear in
        // G.g_UsrNum.
        int userNumber = server.addUser("ann@example.com", "secret", "Ann", "Lee");
        SignInActivity activity = startReported();

        // An incomplete address fails the local check before any request, so the toast is asserted
        // at once without until.
        type(activity, R.id.edt_email, "ann@");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter valid email address!", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edt_email, "ann@example.com");
        type(activity, R.id.edt_passwd, "");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter passwords", ShadowToast.getTextOfLatestToast());

        // A wrong password does go to the server, so the test waits for the failure toast instead
        // of asserting it at once.
        type(activity, R.id.edt_passwd, "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        until(() -> "Incorrect email and password.".equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.edt_passwd, "secret");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(KinesiologyActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Zeroing G.g_UsrNum and then calling LoadSetting shows the number comes back from stored
        // settings, not from the value left in memory.
        assertEquals(userNumber, G.g_UsrNum);
        G.g_UsrNum = 0;
        G.LoadSetting(activity);
        assertEquals(userNumber, G.g_UsrNum);
        // The message is shown if the assertion fails: after LoadSetting, G.g_Passwd must stay
        // null.
        assertNull("the password is not stored", G.g_Passwd);
    }

    @Test
    public void biofeedbackLoginNeedsADeviceThenFetchesTheUserParameters() throws Exception {
        server.addUser("ann@example.com", "secret", "Ann", "Lee");
        SignInActivity activity = startReported();
        type(activity, R.id.edt_email, "ann@example.com");
        type(activity, R.id.edt_passwd, "secret");

        // With no USB device attached, the click only raises the dialog; the next assertion
        // confirms no screen was started.
        activity.findViewById(R.id.btn_bioFeedback).performClick();
        until(() -> "No BFA Device is Connected".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Once a device is attached, the same click starts BioFeedbackActivity after the user's
        // parameters are fetched into G.
        attachUsbDevice(false);
        activity.findViewById(R.id.btn_bioFeedback).performClick();
        assertEquals(BioFeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Ann", G.first_name);
        assertEquals(600, G.max_session_length);
        // The port is the server's TCP port as a string. For example, a tcpPort() of 5000 must
        // give "5000".
        assertEquals(String.valueOf(server.tcpPort()), G.communication_port);
    }

    @Test
    public void simulatedBiofeedbackLoginSendsToPort550() throws Exception {
        server.addUser("ann@example.com", "secret", "Ann", "Lee");
        // With G.simulating set, the biofeedback login needs no USB device. The port is then
        // expected as the fixed "550" rather than the server's TCP port.
        G.simulating = true;
        SignInActivity activity = startReported();
        type(activity, R.id.edt_email, "ann@example.com");
        type(activity, R.id.edt_passwd, "secret");

        activity.findViewById(R.id.btn_bioFeedback).performClick();
        assertEquals(BioFeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("550", G.communication_port);
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        SignInActivity signIn = startReported();
        // The register button starts SignUpActivity; the intent taken here is reused to build it.
        signIn.findViewById(R.id.btn_register).performClick();
        Intent register = nextStarted(signIn);
        assertEquals(SignUpActivity.class.getName(), register.getComponent().getClassName());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, register).setup().get();
        type(signUp, R.id.edt_first_name, "Bo");
        type(signUp, R.id.edt_family_name, "Park");
        type(signUp, R.id.edt_email, "bo@example.com");
        type(signUp, R.id.edt_passwd, "pw1");
        signUp.findViewById(R.id.btn_register).performClick();
        until(signUp::isFinishing);
        // Index 0 holds, because the server had no users before this sign-up.
        assertEquals("Park", server.users.get(0).get("family_name"));
        assertEquals("bo@example.com", G.g_Email);

        // A second sign-up with the same email and no names typed must be refused; users.size()
        // staying 1 shows nothing was added.
        SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(again, R.id.edt_email, "bo@example.com");
        type(again, R.id.edt_passwd, "other");
        again.findViewById(R.id.btn_register).performClick();
        until(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.users.size());

        // The first SignInActivity is still alive, so the new account logs in through it.
        type(signIn, R.id.edt_email, "bo@example.com");
        type(signIn, R.id.edt_passwd, "pw1");
        signIn.findViewById(R.id.btn_login).performClick();
        assertEquals(KinesiologyActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
    }
}
