/*
 * Signs a user in, first reporting device status to a fixed endpoint and then logging in for one
 * of two follow-on screens. Init restores saved credentials and, when no coordinates are stored,
 * gets a location fix before calling Report; the fix comes from a last-known provider or a
 * one-shot GPS update. Every network call is a MyWaiter task tagged with one of the task ids
 * below: mTaskDel's OnWaiterWork builds and posts the request for that id, and OnWaiterStop acts
 * on the result. The report's response sets G.g_ServerUrl, which both login requests and the
 * user-parameter request post to, so the report has to complete before those calls reach the
 * regional server. Credentials, user number, coordinates and session details are all written to
 * static fields on G.
 */
package com.zalsanor.levrosh.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.activities.kinesiology.KinesiologyActivity;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.network.MyWaiter;
import com.zalsanor.levrosh.network.WebManager;
import com.zalsanor.levrosh.usb.BfaDeviceController;
import com.zalsanor.levrosh.utils.DialogUtil;
import com.zalsanor.levrosh.utils.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInActivity extends AppCompatActivity {
    /**
     * Request code for the system location settings screen; onActivityResult matches on it to know
     * the user is returning from that screen.
     */
    private static final int LR_SIGNIN_REQ_GPS      = 0x1021;

    /**
     * Task ids passed to MyWaiter; both delegate callbacks switch on them, so a new task needs a
     * case in OnWaiterWork and in OnWaiterStop.
     */
    private static final int LR_SIGNIN_TASK_REPORT  = 0x1026;
    private static final int LR_SIGNIN_TASK_LOGIN   = 0x1027;
    private static final int LR_BIOFEED_TASK_LOGIN  = 0x2031;
    private static final int LR_BIOFEED_TASK_USER_PARAMS = 0x2032;

    private static final int PID = 1;
    private static final int VID = 0x2341;

    // attribute
    private ProgressDialog			mDlg = null;

    private EditText                mEdtEmail;
    private EditText                mEdtPasswd;
    /**
     * Filled by CheckUserInput just before a login task starts and read by the login cases of
     * OnWaiterWork, so they hold the values validated at click time rather than the live text
     * fields.
     */
    private String                  mStrEmail;
    private String                  mStrPasswd;

    /**
     * Assigned only in Init, which is skipped when this activity is not the task root, so
     * onDestroy must null-check it.
     */
    private LocationManager         locationManager;
    
    // request Server
    private MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        // Builds the request map for the task's id and posts it; an id with no case returns null,
        // which the stop handler's null branches treat as a failure.
        @Override
        public Object OnWaiterWork(MyWaiter task, Object... params) {
            switch (task.GetTaskId()) {
                case LR_SIGNIN_TASK_REPORT:
                {
                    // The report sends device model, baseband property, network address,
                    // coordinates, battery level, language and app version as positional param1 to
                    // param9.
                    Context appCtx = getApplicationContext();
                    boolean bWifiEnable = Utilities.IsNetworkAvailable(appCtx);

                    Map<String, String> _params = new HashMap<>();
                    _params.put("storeprocedure", "mobile_request_service");
                    _params.put("param1", android.os.Build.MODEL);
                    _params.put("param2", Utilities.getSystemProperty("gsm.version.baseband"));
                    _params.put("param3", "");
                    // Without network the address and location slots get fixed placeholder strings
                    // instead of real values, and param8 records the same flag as "Y" or "N".
                    if(bWifiEnable) {
                        _params.put("param4", Utilities.GetLocalIpAddress(true));
                        // Coordinates are sent as a parenthesized pair, for example "(12.5, 45.1)"
                        // for latitude 12.5 and longitude 45.1.
                        _params.put("param5", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
                    } else {
                        _params.put("param4", "NO Wifi");
                        _params.put("param5", "NO GPS");
                    }
                    _params.put("param6", Float.toString(Utilities.GetBatteryLevel(appCtx)));
                    _params.put("param7", Utilities.GetCurrentLanguage());
                    _params.put("param8", bWifiEnable ? "Y" : "N");
                    String CUR_VERSION = Utilities.GetCurrentAppVersion(appCtx);
                    _params.put("param9", CUR_VERSION);

                    WebManager sharedMgr = WebManager.sharedManager();
                    // Unlike the other cases, the report posts to G.REST_API; the response it
                    // returns is what supplies G.g_ServerUrl for the later calls.
                    Object respObj = sharedMgr.PostRequest(G.REST_API, _params, List.class);
                    return G.CheckAndGetData(respObj);
                }
                case LR_SIGNIN_TASK_LOGIN:
                {
                    Context appCtx = getApplicationContext();
                    boolean bWifiEnable = Utilities.IsNetworkAvailable(appCtx);
                    Map<String, String> _params = new HashMap<>();
                    _params.put("storeprocedure", "login_user_android");
                    // Credentials come first here, so the device fields shift by two compared with
                    // the report: model is param3 and the version is param11.
                    _params.put("param1", mStrEmail);
                    _params.put("param2", mStrPasswd);
                    _params.put("param3", android.os.Build.MODEL);
                    _params.put("param4", Utilities.getSystemProperty("gsm.version.baseband"));
                    _params.put("param5", "");
                    if (bWifiEnable) {
                        _params.put("param6", Utilities.GetLocalIpAddress(true));
                        _params.put("param7", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
                    } else {
                        _params.put("param6", "NO Wifi");
                        _params.put("param7", "NO GPS");
                    }
                    _params.put("param8", Float.toString(Utilities.GetBatteryLevel(appCtx)));
                    _params.put("param9", Utilities.GetCurrentLanguage());
                    _params.put("param10", bWifiEnable ? "Y" : "N");
                    String CUR_VERSION = Utilities.GetCurrentAppVersion(appCtx);
                    _params.put("param11", CUR_VERSION);

                    WebManager sharedMgr = WebManager.sharedManager();
                    Object respObj = sharedMgr.PostRequest(G.g_ServerUrl, _params, List.class);
                    return G.CheckAndGetData(respObj);
                }
                case LR_BIOFEED_TASK_LOGIN:
                {
                    // Builds exactly the same request as the plain login case; only the handling
                    // in OnWaiterStop differs.
                    Context appCtx = getApplicationContext();
                    boolean bWifiEnable = Utilities.IsNetworkAvailable(appCtx);
                    Map<String, String> _params = new HashMap<>();
                    _params.put("storeprocedure", "login_user_android");
                    _params.put("param1", mStrEmail);
                    _params.put("param2", mStrPasswd);
                    _params.put("param3", android.os.Build.MODEL);
                    _params.put("param4", Utilities.getSystemProperty("gsm.version.baseband"));
                    _params.put("param5", "");
                    if(bWifiEnable) {
                        _params.put("param6", Utilities.GetLocalIpAddress(true));
                        _params.put("param7", String.format("(%s, %s)", G.GetString(G.g_fLat), G.GetString(G.g_fLng)));
                    } else {
                        _params.put("param6", "NO Wifi");
                        _params.put("param7", "NO GPS");
                    }
                    _params.put("param8", Float.toString(Utilities.GetBatteryLevel(appCtx)));
                    _params.put("param9", Utilities.GetCurrentLanguage());
                    _params.put("param10", bWifiEnable ? "Y" : "N");
                    String CUR_VERSION = Utilities.GetCurrentAppVersion(appCtx);
                    _params.put("param11", CUR_VERSION);

                    WebManager sharedMgr = WebManager.sharedManager();
                    Object respObj = sharedMgr.PostRequest(G.g_ServerUrl, _params, List.class);
                    return G.CheckAndGetData(respObj);
                }
                case LR_BIOFEED_TASK_USER_PARAMS: {

                    Map<String, String> _params = new HashMap<>();
                    _params.put("storeprocedure", "get_user_parameters");
                    // Sends the user number that the biofeedback login stored in G.g_UsrNum, so
                    // this task only makes sense after that login succeeded.
                    _params.put("param1", G.g_UsrNum + "");

                    WebManager sharedMgr = WebManager.sharedManager();
                    Object respObj = sharedMgr.PostRequest(G.g_ServerUrl, _params, List.class);
                    return G.CheckAndGetData(respObj);
                }
            }
            return null;
        }

        // Handles each task's outcome by id; a null param means the request produced no data,
        // otherwise it is cast to a map of named server fields.
        @Override
        @SuppressWarnings("unchecked")
        public void OnWaiterStop(MyWaiter task, Object param) {
            switch (task.GetTaskId()) {
                case LR_SIGNIN_TASK_REPORT:
                {
                    if(param == null) {
                        Toast.makeText(SignInActivity.this,
                                "Fail report phone status!",
                                Toast.LENGTH_SHORT).show();

                        // A failed status report ends the app rather than leaving sign-in usable
                        // without a regional server URL.
                        G.ExitProcess(SignInActivity.this);
                    } else {
                        Map<String, Object> _params = (Map<String, Object>) param;

                        // parse return values
                        String strEnable = (String) _params.get("service_allow");
                        String lastVersion = (String) _params.get("last_software_version");
                        // Splitting on an escaped dot keeps only major and minor, for example
                        // "2.5.3" becomes "2.5"; a value with no dot such as "3" is kept whole.
                        String[] vers = lastVersion.split("\\.");
                        if (vers != null && vers.length >= 2) {
                            lastVersion = String.format("%s.%s", vers[0], vers[1]);
                        }

                        // These overwrite the upload and database URLs; every later login and
                        // parameter request posts to G.g_ServerUrl set here.
                        G.g_UploadUrl = (String) _params.get("regional_upload_url");
                        G.g_ServerUrl = (String) _params.get("regional_database_url");

                        String CUR_VERSION = Utilities.GetCurrentAppVersion(getApplicationContext());
                        // Both versions are compared as decimals: the app at "2.4" against a
                        // server value of "2.5" forces an exit, while equal or newer versions go
                        // on to the service check.
                        if(Double.valueOf(CUR_VERSION) < Double.valueOf(lastVersion)) {
                            Toast.makeText(getBaseContext(),
                                    "Please Download Latest Version of this App",
                                    Toast.LENGTH_SHORT).show();

                            G.ExitProcess(SignInActivity.this);
                        } else if (strEnable.charAt(0) == 'n') { // service not allowed
                            Toast.makeText(getBaseContext(),
                                    "Service not allow",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    break;
                }
                case LR_SIGNIN_TASK_LOGIN:
                {
                    if(param == null) {
                        Toast.makeText(SignInActivity.this,
                                "Login failed!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> _params = (Map<String, Object>) param;
                        // login params
                        int userNum = (int) _params.get("user_number");

                        // failed login
                        if (userNum == 0) {
                            Toast.makeText(SignInActivity.this,
                                    "Incorrect email and password.",
                                    Toast.LENGTH_SHORT).show();
                        } else {  // success login

                            // Saving before leaving means the next launch pre-fills these
                            // credentials in Init.
                            G.g_Email = mStrEmail;
                            G.g_Passwd = mStrPasswd;
                            G.g_UsrNum = userNum;
                            G.SaveSetting(getApplicationContext());

                            SignInActivity.this.startActivity(
                                    new Intent(SignInActivity.this,
                                            KinesiologyActivity.class));
                            // This path finishes sign-in so the kinesiology screen replaces it.
                            SignInActivity.this.finish();
                        }
                    }

                    break;
                }
                case LR_BIOFEED_TASK_LOGIN:
                {
                    if(param == null) {
                        Toast.makeText(SignInActivity.this,
                                "Login failed!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> _params = (Map<String, Object>) param;
                        // login params
                        int userNum = (int) _params.get("user_number");

                        // failed login
                        if (userNum == 0) {
                            Toast.makeText(SignInActivity.this,
                                    "Incorrect email and password.",
                                    Toast.LENGTH_SHORT).show();
                        } else {  // success login

                            G.g_Email = mStrEmail;
                            G.g_Passwd = mStrPasswd;
                            G.g_UsrNum = userNum;
                            // Credentials are saved even if no device turns out to be connected
                            // below, so a retry after plugging one in starts pre-filled.
                            G.SaveSetting(getApplicationContext());

                            // With G.simulating set, the device check is skipped and parameters
                            // are fetched regardless.
                            if (G.simulating || BfaDeviceController.isBfaDeviceConnected(SignInActivity.this)) {

                                // Chains a second task; its result arrives back in this same
                                // handler under LR_BIOFEED_TASK_USER_PARAMS.
                                MyWaiter waiter = new MyWaiter(SignInActivity.this, mTaskDel, "Fetching params....", LR_BIOFEED_TASK_USER_PARAMS);
                                waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                DialogUtil.createDialog("No BFA Device is Connected", "Connect a BFA Device with OTG USB cable", SignInActivity.this).show();
                            }

                        }
                    }

                    break;
                }
                case LR_BIOFEED_TASK_USER_PARAMS:
                {
                    if(param == null) {
                        Toast.makeText(SignInActivity.this,
                                "Fetching params failed!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> _params = (Map<String, Object>) param;
                        Log.i("LRSigninActivity", _params.toString());
                        // These casts need session_number and max_session_length to be Integer
                        // entries; a missing entry makes the unboxing throw.
                        G.session_number = (int)_params.get("session_number");
                        G.first_name = (String)_params.get("first_name");
                        G.family_name = (String)_params.get("family_name");
                        G.max_session_length = (int)_params.get("max_session_length");

                        if (G.simulating) {
                            // Simulation always uses port "550" instead of the server's
                            // communication_port value.
                            G.communication_port = "550";
                        } else {
                            G.communication_port = (String) _params.get("communication_port");
                       }
                        G.communication_ip = (String)_params.get("communication_ip");

                        // Sign-in is not finished here, so backing out of the biofeedback screen
                        // returns to it.
                        startActivity(new Intent(SignInActivity.this, BioFeedbackActivity.class));
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If another activity already sits under this one in its task, this instance closes at
        // once without inflating its layout or running Init.
        if(!isTaskRoot()){
            finish();
        } else {
            setContentView(R.layout.lr_signin_layout);
            // getSupportActionBar is assumed non-null here; a theme without an action bar would
            // make this call throw.
            getSupportActionBar().hide();

			Init();
        }

    }

    /**
     * Restores saved settings into the form, then either reports immediately or defers Report
     * until a location fix arrives.
     */
    private void Init() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPasswd = (EditText) findViewById(R.id.edt_passwd);

        // Loading settings first supplies both the pre-filled credentials and any coordinates
        // saved from an earlier run.
        G.LoadSetting(getApplicationContext());
        mEdtEmail.setText(G.g_Email);
        mEdtPasswd.setText(G.g_Passwd);

        // get current location
        if(G.g_fLat == 0 && G.g_fLng == 0) {
            // Coordinates of exactly 0,0 are treated as never obtained, so a fresh fix is only
            // looked up in that case.
            Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(gpsLoc == null && netLoc == null) {
                // With no cached fix at all, either wait for a live GPS update behind a progress
                // dialog or ask the user to enable GPS.
                boolean bGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (bGpsEnable) {
                    mDlg = ProgressDialog.show(this, null, "Getting Current Location!");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocUpdater);
                } else {
                    ShowGPSEnableDlg();
                }
                // Returning here skips Report; it runs later from mLocUpdater once a fix arrives.
                return;
            }
            if(gpsLoc != null) {
                G.g_fLat = (float) gpsLoc.getLatitude();
                G.g_fLng = (float) gpsLoc.getLongitude();
            }
            // When both providers have a cached fix, the network one wins because it is applied
            // second.
            if(netLoc != null) {
                G.g_fLat = (float) netLoc.getLatitude();
                G.g_fLng = (float) netLoc.getLongitude();
            }

            // Saving means the next launch skips this lookup, since the stored coordinates are no
            // longer 0,0.
            G.SaveSetting(getApplicationContext());
        }

        Report();
    }

    /**
     * Cancelling calls G.ExitProcess; OK opens the system location settings, and the return is
     * handled in onActivityResult.
     */
    private void ShowGPSEnableDlg () {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("GPS Enable required")
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getBaseContext(),
                                        "Can't continue without GPS",
                                        Toast.LENGTH_SHORT).show();

                                G.ExitProcess(SignInActivity.this);
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
								Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(myIntent, LR_SIGNIN_REQ_GPS);
                            }
                        }).create().show();
    }

	/**
	 * Starts the status report task; its outcome decides whether the app stays open and which
	 * server URL the logins use.
	 */
	private void Report() {
        // report phone status to the server
        MyWaiter waiter = new MyWaiter(this, mTaskDel, "Request Phone Status!", LR_SIGNIN_TASK_REPORT);
        waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * One-shot listener: it unregisters on the first fix so Report runs only once per request.
	 */
	private final LocationListener mLocUpdater = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
            // Removing updates first keeps further fixes from triggering another save and report.
            locationManager.removeUpdates(this);

            G.g_fLat = (float)location.getLatitude();
            G.g_fLng = (float)location.getLongitude();
            G.SaveSetting(getApplicationContext());

            // The dialog exists only when updates were requested from Init or onActivityResult;
            // clearing it prevents a second dismiss in onDestroy.
            if(mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }
            Report();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

    @Override
    public void onDestroy() {
    	// Unregisters the listener so a fix arriving after destruction cannot touch this activity
    	// or start a report, and closes a still-showing location dialog.
    	if(locationManager != null) {
    		
    		locationManager.removeUpdates(mLocUpdater);
    		if(mDlg != null) {
	    		mDlg.dismiss();
	    		mDlg = null;
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The location settings screen always returns a cancelled result, so only the request is checked.
		if(requestCode == LR_SIGNIN_REQ_GPS) {
			// Because the result code is ignored, the provider state is checked directly to see
			// whether the user actually turned GPS on.
			boolean bGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(bGpsEnable) {
				mDlg = ProgressDialog.show(this, null, "Getting Current Location!");
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,  mLocUpdater);
			} else {
				
				Toast.makeText(getBaseContext(),
						"Can't continue without GPS",
						Toast.LENGTH_SHORT).show();
				
				// Still no GPS after the settings screen ends the app, the same as cancelling the
				// prompt.
				G.ExitProcess(this);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

    @Override
    public void onBackPressed() {
        // Back calls G.ExitProcess instead of the default behaviour of only finishing this screen.
        G.ExitProcess(this);
    }

    /**
     * Routes button clicks by view id; both login buttons share validation and differ only in the
     * task id, which selects the post-login path.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login: {  // request
                if(CheckUserInput()) {
                    MyWaiter waiter = new MyWaiter(SignInActivity.this, mTaskDel, "Log in....", LR_SIGNIN_TASK_LOGIN);
                    waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_bioFeedback: {
                if(CheckUserInput()) {
                    MyWaiter waiter = new MyWaiter(SignInActivity.this, mTaskDel, "Log in....", LR_BIOFEED_TASK_LOGIN);
                    waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_register: {
                // Sign-in stays in the back stack under the sign-up screen and is not finished.
                startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
                SignInActivity.this.overridePendingTransition (R.anim.slide_pop_in, R.anim.slide_pop_out);
                break;
            }
            default:
                break;
        }
    }
    /**
     * Returns true only when the email is non-empty and passes Utilities.ValidEmail and the
     * password is non-empty, storing both into the fields the login tasks read.
     */
    private boolean CheckUserInput() {
        boolean bRet = false;
        mStrEmail = mEdtEmail.getText().toString();
        if(TextUtils.isEmpty(mStrEmail) || Utilities.ValidEmail(mStrEmail) == false) {
            Toast.makeText(this, "Please enter valid email address!", Toast.LENGTH_SHORT).show();
            mEdtEmail.requestFocus();
        } else {
            // The password is read only after the email passes, so an invalid email returns false
            // with mStrPasswd left at its earlier value.
            mStrPasswd = mEdtPasswd.getText().toString();
            if (TextUtils.isEmpty(mStrPasswd)) {
                Toast.makeText(this, "Please enter passwords", Toast.LENGTH_SHORT).show();
                mEdtPasswd.requestFocus();
            } else {
                bRet = true;
            }
        }
        return bRet;
    }
}
