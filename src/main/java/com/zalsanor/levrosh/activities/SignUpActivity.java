/*
 * Registers an account: onClick runs CheckUserInput, which copies the email and password into
 * fields, and only when both pass starts a MyWaiter whose delegate posts the register_user_android
 * call off the UI thread. OnWaiterStop then shows a toast for a failure or an already registered
 * email; otherwise it stores and saves the credentials in G and closes the screen.
 */
package com.zalsanor.levrosh.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.network.MyWaiter;
import com.zalsanor.levrosh.network.WebManager;
import com.zalsanor.levrosh.utils.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignUpActivity extends AppCompatActivity {
    private static final int LR_SIGNUP_TASK_REGISTER = 0x1031;

    private EditText                mEdtFirstName;
    private EditText                mEdtFamilyName;
    private EditText                mEdtEmail;
    private EditText                mEdtPasswd;
    /**
     * Set only by CheckUserInput and read by the background request, so a request always carries
     * the values that just passed the check.
     */
    private String                  mStrEmail;
    private String                  mStrPasswd;

    // request Server
    private MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        @Override
        public Object OnWaiterWork(MyWaiter task, Object... params) {
            Map<String, String> _params = new HashMap<>();
            _params.put("storeprocedure", "register_user_android");
            // The call takes positional params in the order email, password, first name, family
            // name; the names are sent as typed, even when empty.
            _params.put("param1", mStrEmail);
            _params.put("param2", mStrPasswd);
            _params.put("param3", mEdtFirstName.getText().toString());
            _params.put("param4", mEdtFamilyName.getText().toString());

            WebManager sharedMgr = WebManager.sharedManager();
            Object respObj = sharedMgr.PostRequest(G.g_ServerUrl, _params, List.class);
            // A failed post leaves respObj null, and whatever G.CheckAndGetData returns becomes
            // the param of OnWaiterStop.
            return G.CheckAndGetData(respObj);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void OnWaiterStop(MyWaiter task, Object param) {
            if (param == null) {
                Toast.makeText(SignUpActivity.this,
                        "Register failed!",
                        Toast.LENGTH_SHORT).show();
            } else {
                Map<String, Object> _params = (Map<String, Object>) param;
                // The reply must hold user_number as an Integer for this cast to unbox.
                int userNum = (int) _params.get("user_number");

                // Zero is the answer for an email that is already registered.
                if (userNum == 0) {
                    Toast.makeText(SignUpActivity.this,
                            "This email is already registered.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    G.g_Email = mStrEmail;
                    G.g_Passwd = mStrPasswd;
                    // Saved before finish() so the stored settings hold the new credentials once
                    // this screen is gone.
                    G.SaveSetting(getApplicationContext());
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_signup_layout);

        mEdtFirstName = (EditText) findViewById(R.id.edt_first_name);
        mEdtFamilyName = (EditText) findViewById(R.id.edt_family_name);
        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPasswd = (EditText) findViewById(R.id.edt_passwd);
    }

    public void onClick(View v) {
        if (CheckUserInput()) {
            MyWaiter waiter = new MyWaiter(SignUpActivity.this, mTaskDel, "Register....", LR_SIGNUP_TASK_REGISTER);
            // The thread pool lets this run beside other AsyncTasks instead of queuing on the
            // serial executor.
            waiter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Checks the email, then the password, and stops at the first failure with a toast and focus
     * on that field; the password is only read once the email passes, so an empty email gives
     * false without touching mStrPasswd.
     */
    private boolean CheckUserInput() {
        boolean bRet = false;
        mStrEmail = mEdtEmail.getText().toString();
        if(TextUtils.isEmpty(mStrEmail) || Utilities.ValidEmail(mStrEmail) == false) {
            Toast.makeText(this, "Please enter valid email address!", Toast.LENGTH_SHORT).show();
            mEdtEmail.requestFocus();
        } else {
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
