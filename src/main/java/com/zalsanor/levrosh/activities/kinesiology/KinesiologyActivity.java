/*
 * Loads this user's session parameters through a MyWaiter as soon as the screen is created and
 * shows their first_page_header as the title. A failed load ends the process, as does the back
 * key. onClick reads G.g_SessionResp, so it depends on the load having finished, and the question
 * must be non-empty before the header and the question are handed on.
 */
package com.zalsanor.levrosh.activities.kinesiology;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.network.MyWaiter;
import com.zalsanor.levrosh.network.WebManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the session's parameters into G.g_SessionResp and takes the user's question; its start
 * button opens KinesiologyLiveActivity.
 */
public class KinesiologyActivity extends ActionBarActivity {
    private static final int LR_KINESIOLOGY_TASK_SESSION = 0x3021;

    private EditText mEdtQuestion;

    private final MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        @Override
        public Object OnWaiterWork(MyWaiter waiter, Object... parms) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("storeprocedure", "get_session_parameters");
            // The user number is sent as its decimal string, so 7 becomes "7".
            params.put("param1", Integer.toString(G.g_UsrNum));

            Object respObj = WebManager.sharedManager().PostRequest(G.g_ServerUrl, params, List.class);
            // Null when the post fails, else whatever G.CheckAndGetData makes of the reply.
            return G.CheckAndGetData(respObj);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void OnWaiterStop(MyWaiter waiter, Object resultObj) {
            if (resultObj == null) {
                Toast.makeText(KinesiologyActivity.this, "Fetching session failed!", Toast.LENGTH_SHORT).show();
                // Without the parameters nothing is shown; the process is ended instead.
                G.ExitProcess(KinesiologyActivity.this);
            } else {
                // Kept in G, where onClick reads it back for the header.
                G.g_SessionResp = (Map<String, Object>) resultObj;
                getSupportActionBar().setTitle((String) G.g_SessionResp.get("first_page_header"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_kinesiology_layout);
        mEdtQuestion = (EditText) findViewById(R.id.edt_question);

        G.InitPlayer();
        // Runs on the thread pool; the progress dialog stays up until OnWaiterStop.
        new MyWaiter(this, mTaskDel, "Loading session...", LR_KINESIOLOGY_TASK_SESSION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onClick(View v) {
        String question = mEdtQuestion.getText().toString();
        if (TextUtils.isEmpty(question)) {
            Toast.makeText(this, "Please enter your question", Toast.LENGTH_SHORT).show();
            mEdtQuestion.requestFocus();
        } else {
            Intent intent = new Intent(this, KinesiologyLiveActivity.class);
            // The header is taken again from the stored response, not from the action bar.
            intent.putExtra("header", (String) G.g_SessionResp.get("first_page_header"));
            intent.putExtra("usr_txt", question);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        G.ExitProcess(this);
    }
}
