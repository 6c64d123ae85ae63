/*
 * Runs a two-step guided capture. For each step it plays an instruction audio, then a start beep,
 * then vibrates, samples the accelerometer and records microphone audio on timers read from
 * G.g_SessionResp, and finally uploads the results. The audio URL is handed with mPlayDel to
 * G.PlayMusic. mPlayDel's completion plays beep1, and beep1's completion on mBeepPlayer starts
 * StartVibrate, StartAcc and StartRecord. Delayed steps run as messages on mH; once the last
 * one-second accelerometer window is encoded, the handler stops sensor and recorder and plays
 * beep2. PlayBeep's mEnded flag makes beep2's completion launch a MyWaiter upload; mRecNumber then
 * advances to step two or, after step two, opens KinesiologyResultActivity.
 */
package com.zalsanor.levrosh.activities.kinesiology;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.network.MyWaiter;
import com.zalsanor.levrosh.network.WebManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KinesiologyLiveActivity extends ActionBarActivity implements SensorEventListener {

    /**
     * Keys used both in raw sample maps (Float values) and in encoded per-window maps (String
     * values), then read back as param8 to param10 when uploading.
     */
    private final static String ACC_KEY_X = "x_one_second_data";
    private final static String ACC_KEY_Y = "y_one_second_data";
    private final static String ACC_KEY_Z = "z_one_second_data";

    /**
     * Current step, 1 or 2, choosing between first_* and second_* session keys. EnableRestart and
     * the reply menu item reset it to 1.
     */
    private int mRecNumber;
    private boolean mRecordingNow;
    private MediaRecorder mRecorder;

    /**
     * Set by PlayBeep. True means the beep now playing closes a capture, so its completion uploads
     * instead of starting a capture.
     */
    private boolean mEnded;
    private MediaPlayer mBeepPlayer;

    /**
     * mAccOriginList holds raw samples of the current one-second window. mAccCalcedList holds one
     * encoded map per finished window, which OnWaiterWork posts one row at a time.
     */
    private List<Map> mAccOriginList;
    private List<Map> mAccCalcedList;
    /**
     * mAccSampleRate is samples per window, mAccCount the number of one-second windows to capture,
     * and mAccFreq the sensor sampling period in microseconds.
     */
    private int mAccSampleRate;
    private int mAccCount;
    private boolean mAccTracking;
    private int mAccFreq;
    private String mCurRecFile;

    /**
     * mStartTime marks the first sample of the current window. mCycleStart is set when the
     * instruction audio ends and is used only to log the step duration.
     */
    private long mStartTime;
    private long mCycleStart;

    /**
     * Read by onPrepareOptionsMenu; cleared for the capture and set again by EnableRestart.
     */
    private boolean mContinueEnabled;
    private boolean mReplyEnabled;

    private String mStrHeader;
    private String mStrUsrTxt;

    /**
     * Message codes for mH: VIB carries a boxed long duration, ACC a Boolean start/stop flag, and
     * REC has no payload.
     */
    private final static int LR_2ND_MSG_VIB = 4134;
    private final static int LR_2ND_MSG_ACC = 4135;
    private final static int LR_2ND_MSG_REC = 4136;
    private final Handler mH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LR_2ND_MSG_VIB : {
                    long duration = (long) msg.obj;
                    Log.d("DBG", String.format("=======Start Vib(Time = %d)=======", duration));
                    Vibrator v = (Vibrator) KinesiologyLiveActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(duration);
                }
                    break;
                case LR_2ND_MSG_ACC : {
                    boolean bStart = (boolean) msg.obj;
                    if (bStart) {
                        // Timers are in milliseconds, so integer division turns them into whole
                        // one-second windows, e.g. 5000 gives 5 and 2500 gives 2.
                        mAccCount = (mRecNumber == 1) ? (int) G.g_SessionResp.get("first_accelerometer_timer") : (int) G.g_SessionResp.get("second_accelerometer_timer");
                        mAccCount /= 1000;
                        mAccSampleRate = (mRecNumber == 1) ?  (int) G.g_SessionResp.get("first_accelerometer_samples_rate") : (int) G.g_SessionResp.get("second_accelerometer_samples_rate");
                        Log.d("DBG", String.format("StartACC->RecNum=%d, RecTime=%d, Rate = %d", mRecNumber, mAccCount, mAccSampleRate));

                        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                        Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        // With no accelerometer, tracking stays off and no window ever posts the
                        // stop message; only the REC timer ends the recording.
                        if (acc != null) {
                            // registerListener takes a sampling period in microseconds, so a rate
                            // of 50 samples per second becomes 20000.
                            mAccFreq = 1000000 / mAccSampleRate;
                            sensorManager.registerListener(KinesiologyLiveActivity.this, acc, mAccFreq);
                            mAccTracking = true;
                        }
                    } else {
                        // Stop path posted by CalcAccData once enough windows exist. Sensor and
                        // recording end, and beep2 with bEnd true makes its completion start the
                        // upload.
                        StopAcc();
                        StopRecord();
                        PlayBeep(R.raw.beep2, true);
                    }
                }
                    break;
                case LR_2ND_MSG_REC : {
                    // Fires recTime ms after StartRecord; StopRecord does nothing if the ACC stop
                    // already ended the recording.
                    StopRecord();
                }
                    break;
            }

            return;
        }
    };

    private final MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        @Override
        public Object OnWaiterWork(MyWaiter waiter, Object... parms) {
            // One POST per encoded window; the window count is read once before the loop.
            final int SIZE = mAccCalcedList.size();
            Log.d("DBG", String.format("=====Sending Datas %d=====", SIZE));

            WebManager webMgr = WebManager.sharedManager();
            // cParams holds the fields common to every row. Each row copies it, so param5 and
            // param8 to param10 never carry over between rows.
            Map<String, String> cParams = new HashMap<String, String>();
            cParams.put("storeprocedure", "insert_user_data");
            cParams.put("param1", Integer.toString(G.g_UsrNum));
            cParams.put("param2", Integer.toString((int)G.g_SessionResp.get("session_number")));
            cParams.put("param3", Integer.toString(mRecNumber));
            cParams.put("param4", Integer.toString(mAccSampleRate));
            cParams.put("param6", mStrUsrTxt);
            cParams.put("param7", mStrHeader);

            for(int i = 1; i <= SIZE; i++) {
                Map<String, Object> map = mAccCalcedList.get(i - 1);
                Map<String, String> params = new HashMap<String, String>(cParams);
                // param5 is the 1-based window index, so the first second is sent as 1.
                params.put("param5", Integer.toString(i));
                params.put("param8", map.get(ACC_KEY_X).toString());
                params.put("param9", map.get(ACC_KEY_Y).toString());
                params.put("param10", map.get(ACC_KEY_Z).toString());

                Object respObj = webMgr.PostRequest(G.g_ServerUrl, params, null);
                // A failed row is only logged; the loop continues and the voice file upload still
                // runs.
                if (respObj == null || !(boolean) respObj) {
                    Log.d("DBG", String.format("Request %d failed", i));
                }
            }

            waiter.UpdateWaiter("Saving user voice...");
            // mCurRecFile is the path StartRecord chose for this step.
            if (webMgr.UploadFile(G.g_UploadUrl, mCurRecFile)) {
                Log.d("DBG", "Success Uploading user voice : " + mCurRecFile);
            } else {
                Log.d("DBG", "Failed Uploading user voice");
            }

            Object result;
            // Only step two asks for the last page. Step one returns true, and OnWaiterStop's
            // step-one branch ignores the value.
            if (mRecNumber == 2) {
                waiter.UpdateWaiter("Get Last Page data...");

                Map<String, String> params = new HashMap<String, String>();
                params.put("storeprocedure", "get_last_page");
                params.put("param1", Integer.toString(G.g_UsrNum));
                params.put("param2", Integer.toString((int)G.g_SessionResp.get("session_number")));

                Object respObj = webMgr.PostRequest(G.g_ServerUrl, params, List.class);
                result = G.CheckAndGetData(respObj);
            } else {
                result = true;
            }

            return result;
        }

        @Override
        public void OnWaiterUpdate(MyWaiter waiter, Object... params) {
            String msg = (String)params[0];
            waiter.SetTitleAndMessage(null, msg);
        }

        @Override
        public void OnWaiterStop(MyWaiter waiter, Object resultObj) {
            // After step one the step number advances and the second instruction audio plays,
            // repeating the cycle with second_* keys.
            if (mRecNumber == 1) {
                ++mRecNumber;
                PlaySound();
            } else {
                // Anything but a Map leaves the screen as it is: no result screen opens and the
                // menu items stay as the capture left them.
                if(resultObj != null && resultObj instanceof Map) {
                    // EnableRestart resets mRecNumber to 1 and re-enables the menu before the
                    // screen finishes.
                    EnableRestart();
                    Map<String, Object> map = (Map<String, Object>) resultObj;
                    String bg = (String)map.get("backgound_picture");
                    String header = (String)map.get("page_header");
                    String audio = (String)map.get("play_audio");

                    Log.d("DBG", "Result image = " + bg);
                    // The three strings travel as extras bg, header and audio; finish() then
                    // closes this screen so back does not return to it.
                    Intent intent = new Intent(KinesiologyLiveActivity.this, KinesiologyResultActivity.class);
                    intent.putExtra("bg", bg);
                    intent.putExtra("header", header);
                    intent.putExtra("audio", audio);
                    KinesiologyLiveActivity.this.startActivity(intent);

                    KinesiologyLiveActivity.this.finish();
                }
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mPlayDel = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("DBG","Music Complete!");
            // Marks the step start for the end-of-step log in mBeepPlayer's prepared listener.
            mCycleStart = System.currentTimeMillis();
            G.ResetPlayer(false);
            // Both menu items are disabled for the capture; invalidateOptionsMenu makes
            // onPrepareOptionsMenu apply the flags.
            mContinueEnabled = false;
            mReplyEnabled = false;
            ActivityCompat.invalidateOptionsMenu(KinesiologyLiveActivity.this);
            // bEnd false, so this beep's completion starts vibration, sampling and recording.
            KinesiologyLiveActivity.this.PlayBeep(R.raw.beep1, false);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_second_layout);

        // The lists are created once here; StartAcc empties them for each step.
        mAccCalcedList = new ArrayList<Map>();
        mAccOriginList = new ArrayList<Map>();
        mRecordingNow = false;
        mEnded = false;
        mAccTracking = false;
        mRecorder = null;
        mRecNumber = 1;

        Intent intent = getIntent();
        mStrHeader = intent.getStringExtra("header");
        mStrUsrTxt = intent.getStringExtra("usr_txt");

        // InitUI also starts step one's audio. PlayBeep does nothing while mBeepPlayer is null,
        // which lasts until onStart builds it.
        InitUI();
    }

    @Override
    public void onStop() {
        // Leaving the screen stops sampling and recording. mBeepPlayer is released and nulled so
        // the next onStart builds a new one; this assumes onStart ran first.
        StopAcc();
        StopRecord();

        if(mBeepPlayer.isPlaying()) {
            mBeepPlayer.stop();
        }
        mBeepPlayer.release();
        mBeepPlayer = null;

        super.onStop();
    }

    private void StopAcc() {
        // The flag is cleared first so onSensorChanged ignores any event still delivered before
        // unregistering.
        mAccTracking = false;
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    private void StopRecord() {
        // Guards against a second stop, since the ACC stop, the REC timer, onStop and both menu
        // items all call this.
        if (mRecordingNow && mRecorder != null) {
            mRecordingNow = false;
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            Log.d("DBG","=====Record Ended=====");
        }
    }

    private void InitUI() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lr_main_actionbar);
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        title.setText((String) G.g_SessionResp.get("second_page_header"));

        final ImageViewTouch imgView = (ImageViewTouch) findViewById(R.id.img_view);

        String strImg = (String) G.g_SessionResp.get("second_page_backgound_picture");
        if(!TextUtils.isEmpty(strImg)) {
            // Loading runs only for a non-empty URL; the bitmap is shown with zoom limits 1 and 3.
            ImageLoader.getInstance().loadImage(strImg, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imgView.setImageBitmap(loadedImage, new Matrix(), 1, 3);
                }
            });
        }

        PlaySound();
    }

    private void PlaySound() {
        Log.d("DBG",String.format("*********Start Step %d**********", mRecNumber));

        // Step 1 plays second_play_audio and step 2 third_play_audio; G.PlayMusic receives
        // mPlayDel along with the URL.
        String url = mRecNumber == 1 ? (String) G.g_SessionResp.get("second_play_audio") : (String) G.g_SessionResp.get("third_play_audio");
        G.PlayMusic(KinesiologyLiveActivity.this, url, mPlayDel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lr_second_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Both items follow the flags: disabled while capturing, enabled after EnableRestart.
        menu.findItem(R.id.menu_continue).setEnabled(mContinueEnabled);
        menu.findItem(R.id.menu_reply).setEnabled(mReplyEnabled);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_reply : {
                // Restart from step one. Pending vibration, sampling and recording messages are
                // dropped, G.g_Player is reset, sensor and recorder stop, and the first audio
                // replays.
                mRecNumber = 1;
                mH.removeMessages(LR_2ND_MSG_ACC);
                mH.removeMessages(LR_2ND_MSG_REC);
                mH.removeMessages(LR_2ND_MSG_VIB);
                G.g_Player.reset();
                StopAcc();
                StopRecord();
                PlaySound();
                result = true;
            }
                break;
            case R.id.menu_continue: {
                // Same teardown as reply, but mRecNumber is kept and beep1 plays directly, so
                // capture for the current step starts without waiting for the audio.
                mH.removeMessages(LR_2ND_MSG_ACC);
                mH.removeMessages(LR_2ND_MSG_REC);
                mH.removeMessages(LR_2ND_MSG_VIB);
                G.g_Player.reset();
                StopAcc();
                StopRecord();
                PlayBeep(R.raw.beep1, false);
                result = true;
            }
                break;
            default : {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    private void PlayBeep(int res, boolean bEnd) {
        // Plays only between onStart, which builds mBeepPlayer, and onStop, which nulls it.
        if (mBeepPlayer == null)
            return;

        // mEnded is set before playback so both listeners see which kind of beep this is.
        mEnded = bEnd;
        if(mBeepPlayer.isPlaying()) {
            mBeepPlayer.stop();
        }
        // reset() returns the player to idle, which setDataSource needs before it can be called
        // again.
        mBeepPlayer.reset();
        AssetFileDescriptor aFd = getResources().openRawResourceFd(res);
        if(aFd != null) {
            try {
                // The raw resource is read through its file descriptor with offset and length. The
                // descriptor is closed once the data source is set, and prepareAsync leads to the
                // prepared listener, which starts playback.
                mBeepPlayer.setDataSource(aFd.getFileDescriptor(), aFd.getStartOffset(), aFd.getLength());
                aFd.close();
                mBeepPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mAccTracking && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final int size = mAccOriginList.size();
            long curTime = System.currentTimeMillis();

            // The first sample after a clear opens a new window and sets its start time.
            if (size == 0) {
                mStartTime = curTime;
            }
            final long diff = curTime - mStartTime;
            // Samples within 1000 ms of the window start are kept. The first event at or past one
            // second, e.g. at 1003 ms, closes the window and is not stored itself.
            if (diff < 1000L) {
                Map<String, Float> acc = new HashMap<String, Float>();
                final float x = event.values[0];
                final float y = event.values[1];
                final float z = event.values[2];
                acc.put(ACC_KEY_X, x);
                acc.put(ACC_KEY_Y, y);
                acc.put(ACC_KEY_Z, z);
                mAccOriginList.add(acc);

                Log.d("DBG", String.format("X=%f, Y=%f, Z=%f", x, y, z));
            } else {
                CalcAccData(diff);
            }
        }
    }

    private void CalcAccData(long diff) {
        // Tracking stops while the window is encoded; the end of this method resumes it only if
        // more windows are needed.
        mAccTracking = false;
        final int orgSize = mAccOriginList.size();
        // Each window must hold exactly mAccSampleRate entries, so a short window is padded by
        // repeating its samples. With rate 50 and 20 samples, tmp grows 20, 40, 60 before subList
        // keeps the first 50. At least one sample always exists, because onSensorChanged stores
        // each window's first event.
        if (orgSize < mAccSampleRate) { //发给服务器的采样单位应该是1秒
            List<Map> tmp = new ArrayList<Map>(mAccOriginList);
            synchronized (mAccOriginList) {
                while (tmp.size() < mAccSampleRate) {
                    tmp.addAll(mAccOriginList);
                }
                mAccOriginList.clear();
                mAccOriginList = tmp;
            }
        }
        // A longer window is cut to its first mAccSampleRate samples.
        mAccOriginList = mAccOriginList.subList(0, mAccSampleRate);

        Log.e("DBG", String.format("Sample count = %d, origin = %d, time=%d", mAccOriginList.size(), orgSize, diff/1000));

        String strNum = (mRecNumber == 1) ? "first" : "second";
        // Twelve integers, add, sub, mul and div per axis, keyed like x_first_add or z_second_div
        // according to the step.
        int x_add = (int) G.g_SessionResp.get(String.format("%s_%s_add", "x", strNum));
        int x_sub = (int) G.g_SessionResp.get(String.format("%s_%s_sub", "x", strNum));
        int x_mul = (int) G.g_SessionResp.get(String.format("%s_%s_mul", "x", strNum));
        int x_div = (int) G.g_SessionResp.get(String.format("%s_%s_div", "x", strNum));

        int y_add = (int) G.g_SessionResp.get(String.format("%s_%s_add", "y", strNum));
        int y_sub = (int) G.g_SessionResp.get(String.format("%s_%s_sub", "y", strNum));
        int y_mul = (int) G.g_SessionResp.get(String.format("%s_%s_mul", "y", strNum));
        int y_div = (int) G.g_SessionResp.get(String.format("%s_%s_div", "y", strNum));

        int z_add = (int) G.g_SessionResp.get(String.format("%s_%s_add", "z", strNum));
        int z_sub = (int) G.g_SessionResp.get(String.format("%s_%s_sub", "z", strNum));
        int z_mul = (int) G.g_SessionResp.get(String.format("%s_%s_mul", "z", strNum));
        int z_div = (int) G.g_SessionResp.get(String.format("%s_%s_div", "z", strNum));

        String strX = "";
        String strY = "";
        String strZ = "";
        final int limit = Math.min(mAccSampleRate, mAccOriginList.size());
        Log.d("DBG", "=============Server Data Start=============");
        for(int i = 0; i < limit; i++) {
            Map<String, Float> map = mAccOriginList.get(i);
            // Each axis value becomes |(v + add - sub) * mul / div| computed in float, then
            // truncated to int. For example v=9.8, add=10, sub=0, mul=100, div=1 gives 1980,
            // written "01980". %05d pads to five digits but does not shorten longer numbers.
            int tmpX = (int) Math.abs((((map.get(KinesiologyLiveActivity.ACC_KEY_X) + x_add - x_sub) * x_mul / x_div)));
            int tmpY = (int) Math.abs(((map.get(KinesiologyLiveActivity.ACC_KEY_Y) + y_add - y_sub) * y_mul / y_div));
            int tmpZ = (int) Math.abs(((map.get(KinesiologyLiveActivity.ACC_KEY_Z) + z_add - z_sub) * z_mul / z_div));
            String strXX = String.format("%05d", tmpX);
            String strYY = String.format("%05d", tmpY);
            String strZZ = String.format("%05d", tmpZ);
            Log.d("DBG", String.format("X=%s, Y=%s, Z=%s", strXX, strYY, strZZ));
            // Each axis string concatenates the fixed-width fields of the whole window in sample
            // order.
            strX += strXX;
            strY += strYY;
            strZ += strZZ;
        }
        Log.d("DBG", "=============Server Data End=============");

        Map<String, String> retMap = new HashMap<String, String>();
        retMap.put(KinesiologyLiveActivity.ACC_KEY_X, strX);
        retMap.put(KinesiologyLiveActivity.ACC_KEY_Y, strY);
        retMap.put(KinesiologyLiveActivity.ACC_KEY_Z, strZ);
        // One encoded map per second; calSize counts finished windows.
        mAccCalcedList.add(retMap);
        final int calSize = mAccCalcedList.size();
        Log.e("DBG", String.format("Got Sample, %d/%d", calSize, mAccCount));

        // Clearing lets the next event open a new window in onSensorChanged.
        mAccOriginList.clear();
        // With mAccCount 5, windows one to four re-enable tracking and the fifth posts the stop
        // message to mH.
        if (calSize < mAccCount) {
            mAccTracking = true;
        } else {
            mH.sendMessage(mH.obtainMessage(LR_2ND_MSG_ACC, false));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onBackPressed() {
        // Back press goes to G.ExitProcess instead of the default behavior.
        G.ExitProcess(this);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start: resets mRecNumber to 1 and enables both menu items.
        EnableRestart();

        // The beep player and its listeners are built once per start; onStop nulls the player so a
        // later start rebuilds it.
        if (mBeepPlayer == null) {
            mBeepPlayer = new MediaPlayer();
            mBeepPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts as soon as prepareAsync finishes; an end beep also logs the
                    // seconds since mCycleStart.
                    mBeepPlayer.seekTo(0);
                    mBeepPlayer.start();
                    if (mEnded) {
                        Log.d("DBG", String.format("*********End Step %d(time=%f)**********", mRecNumber, (System.currentTimeMillis() - mCycleStart) / 1000.0f));
                    }
                }
            });

            mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("DBG","Beep Complete!");
                    // mEnded, set by the last PlayBeep, picks the branch: an end beep launches the
                    // MyWaiter upload with mTaskDel, a start beep begins the capture.
                    if (mEnded) {
                        new MyWaiter(KinesiologyLiveActivity.this, mTaskDel, "Saving data...").execute();
                    } else {
                        KinesiologyLiveActivity.this.StartVibrate();
                        KinesiologyLiveActivity.this.StartAcc();
                        KinesiologyLiveActivity.this.StartRecord();
                    }
                }
            });
        }
    }

    /**
     * Returns to step one and enables both menu items; invalidateOptionsMenu makes
     * onPrepareOptionsMenu reapply them.
     */
    private void EnableRestart() {
        mRecNumber = 1;
        mReplyEnabled = true;
        mContinueEnabled = true;
        ActivityCompat.invalidateOptionsMenu(KinesiologyLiveActivity.this);
    }

    private void StartVibrate() {
        long vibS;
        long vibE;

        // Timers are in ms. With start 1000 and end 4000, a 3000 ms vibration begins 1 s after the
        // beep ends.
        vibS = (mRecNumber == 1) ? (int)G.g_SessionResp.get("first_vibration_starting_timer") : (int)G.g_SessionResp.get("second_vibration_starting_timer");
        vibE = (mRecNumber == 1) ? (int)G.g_SessionResp.get("first_vibration_ending_timer") : (int)G.g_SessionResp.get("second_vibration_ending_timer");

        final long duration = vibE - vibS;
        mH.sendMessageDelayed(mH.obtainMessage(LR_2ND_MSG_VIB, duration), vibS);
    }

    private void StartAcc() {
        // Both lists are emptied so a step never starts with windows from a previous run.
        mAccOriginList.clear();
        mAccCalcedList.clear();

        final long accStart = (mRecNumber == 1) ? (int)G.g_SessionResp.get("first_accelerometer_starting_timer") : (int)G.g_SessionResp.get("second_accelerometer_starting_timer");
        // Sampling begins after the step's accelerometer starting timer, when the ACC message
        // registers the listener.
        mH.sendMessageDelayed(mH.obtainMessage(LR_2ND_MSG_ACC, true), accStart);
    }

    private boolean StartRecord() {
        // A new recorder per step. Source, format and encoder are set in the order MediaRecorder
        // requires before prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        // Files go to a folder named after the app on external storage, created if missing.
        String dirName = String.format("%s/%s", Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name joins user number, session number and step, e.g. 12_3_1.3gp, so step two writes
        // a separate file; mCurRecFile keeps the path for the upload.
        String fileName = String.format("%d_%d_%d.3gp", G.g_UsrNum, G.g_SessionResp.get("session_number"), mRecNumber);
        long recTime = (mRecNumber == 1) ? (int)G.g_SessionResp.get("first_audio_recording_timer") : (int)G.g_SessionResp.get("second_audio_recording_timer");
        mCurRecFile = String.format("%s/%s", dir.getAbsolutePath(), fileName);
        mRecorder.setOutputFile(mCurRecFile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
            mRecordingNow = true;
            // The REC message stops recording after recTime ms unless the ACC stop or a menu item
            // ends it earlier.
            mH.sendEmptyMessageDelayed(LR_2ND_MSG_REC, recTime);
            Log.d("DBG", String.format("=====Record Started (Time=%d)=====",recTime));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            return false;
        }
    }
}
