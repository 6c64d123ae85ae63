/*
 * Runs a live biofeedback session: it opens a USB or simulated device controller, takes each
 * sample bundle it delivers through onDataReceived, and plots all seven signals on one scrolling
 * line graph. Each raw BVP value is first rescaled by a slowly adapting subtractor and divider
 * into the range 2 to 100. Samples are buffered in arrays of 60; when a buffer fills, the other
 * signals are averaged down and either sent as protocol messages over a socket task, when an
 * address and port are configured, or formatted as text and handed to an upload executor. A
 * delayed handler callback ends the session after G.max_session_length seconds, and the stop
 * button, that callback and onDestroy share the work of closing the controller and reporting the
 * session end.
 */
package com.zalsanor.levrosh.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.model.ProtocolMessage;
import com.zalsanor.levrosh.network.SocketAsyncTask;
import com.zalsanor.levrosh.network.UploadDataExecutor;
import com.zalsanor.levrosh.network.UploadRunnable;
import com.zalsanor.levrosh.usb.BfaDeviceController;
import com.zalsanor.levrosh.usb.simulation.SimulatedDeviceController;
import com.zalsanor.levrosh.utils.DialogUtil;
import com.zalsanor.levrosh.utils.LevroshConstant;

import java.util.Date;
import java.util.Locale;

import static com.zalsanor.levrosh.model.ProtocolMessage.createBphegMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createBvpMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createEventMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createPressureMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createTgsrMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createTrespMessage;
import static com.zalsanor.levrosh.model.ProtocolMessage.createTtempMessage;
import static com.zalsanor.levrosh.model.SessionEventType.SESSION_FINISHED;
import static com.zalsanor.levrosh.model.SessionEventType.SESSION_STARTED;

/**
 * Listens to the device controller for sample data and to the seven signal check boxes, which add
 * or remove their series from the one shared graph.
 */
public class BioFeedbackActivity extends Activity implements BfaDeviceController.ConnectionListener, CompoundButton.OnCheckedChangeListener
{

    /**
     * Samples per packet; every per-signal buffer below has this length, and updateGraph sends or
     * uploads one packet each time its write position reaches it.
     */
    private static final int ONE_SEC_DATA_LEN = 60;

    // compressed values per second for each signal
    private static final int BPHEG_VALUES_PER_SECOND_COUNT = 10;
    private static final int GSR_VALUES_PER_SECOND_COUNT = 10;
    private static final int RESP_VALUES_PER_SECOND_COUNT = 10;
    private static final int RESP2_VALUES_PER_SECOND_COUNT = 10;
    /**
     * Temperature is averaged over windows of 60 / 5 = 12 samples, the other compressed signals
     * over 60 / 10 = 6.
     */
    private static final int TEMP_VALUES_PER_SECOND_COUNT = 5;
    private static final int PRESSURE_VALUES_PER_SECOND_COUNT = 10;

    private CheckBox bvpCheck, respCheck, gsrCheck, resp2Check, bphegCheck, pressureCheck, tempCheck;

    private LinearLayout graphLayoutBVP;
    private GraphView graphView;
    private GraphViewSeries bvpGraphViewSeries, gsrGraphViewSeries, respGraphViewSeries, resp2GraphViewSeries, bphegGraphViewSeries, pressureGraphViewSeries, tempGraphViewSeries;
    private EditText maxEditText, minEditText, samplesEditText;
    private Button stopButton;
    private BfaDeviceController deviceController;
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;
    /**
     * Last text read for each graph setting, filled in onCreate; samples is also refreshed by
     * applyGraphSettings.
     */
    private String maxRange, minRange, samples;

    //dynamic range
    private final static int NO_FINGER_NOISE_LEVEL = 2;
    /**
     * Next write index into _dynRangeValues; it runs from 0 to 179 and then wraps, at which point
     * _dynRangeReady becomes true and stays true.
     */
    private int _dynRangePos;
    private boolean _dynRangeReady;
    /**
     * Current divider and subtractor of the BVP scaling; each moves one small step per sample
     * towards its target instead of jumping to it.
     */
    private float _dynamicDivider;
    private int _dynamicSubtractor;
    /**
     * Previous raw and scaled BVP, used to keep the scaled value moving in the same direction as
     * the raw one.
     */
    private int _dynamicOldRawBVP;
    private int _dynamicOldBVP;
    /**
     * Scaled and raw BVP of the current packet, written by processRawBvp at _posInData.
     */
    private short[] _rawBvp = new short[ONE_SEC_DATA_LEN];
    private short[] _bvp = new short[ONE_SEC_DATA_LEN];
    private int[] _gsr = new int[ONE_SEC_DATA_LEN];
    private int[] _resp = new int[ONE_SEC_DATA_LEN];
    private int[] _resp2 = new int[ONE_SEC_DATA_LEN];
    private int[] _bpheg = new int[ONE_SEC_DATA_LEN];
    private int[] _pressure = new int[ONE_SEC_DATA_LEN];
    private int[] _temp = new int[ONE_SEC_DATA_LEN];
    private UploadDataExecutor uploadExecutor;
    /**
     * Write index shared by all packet buffers; updateGraph resets it to 0 after each full packet.
     */
    private int _posInData = 0;
    /**
     * Window of recent raw BVP values; processRawBvp only uses indices 0 to 179.
     */
    private int[] _dynRangeValues = new int[301];
    /**
     * When false, the dynamic range adapts even to a flat signal; nothing in this class changes it
     * from true.
     */
    private boolean server = true;
    private long startedTime;
    /**
     * True until onCreate has set up the socket task and again once the session is stopped; while
     * true, full packets are not sent over the socket.
     */
    private boolean _sessionStopped = true;
    /**
     * Counts completed packets; it is only ever incremented.
     */
    private int _packetNumber = 0;
    /**
     * Stays null when no address and port are configured, which switches full packets to the
     * upload path.
     */
    private SocketAsyncTask tcpSocketTask = null;
    private Handler handler;
    private Runnable runnable;
    /**
     * Static, so these x positions keep counting across instances of this activity instead of
     * restarting at 0 each session.
     */
    private static int bvpXIndex = 0;
    private static int respXIndex = 0;
    private static int resp2XIndex = 0;
    private static int bphegXIndex = 0;
    private static int pressureXIndex = 0;
    private static int gsrXIndex = 0;
    private static int tempXIndex = 0;


    /**
     * Builds the screen and starts the session in a fixed order: views and listeners, saved graph
     * settings, initial scaling, graph, stop button, socket task and start event, device
     * controller, then the expiry timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usb_controller_activity);
        // Session times are reported as the difference from this moment; setting lastTimeStamp to
        // it gives the start event a time of 0.
        startedTime = new Date().getTime();
        lastTimeStamp = startedTime;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bvpCheck = (CheckBox) findViewById(R.id.bvp);
        respCheck = (CheckBox) findViewById(R.id.resp);
        gsrCheck = (CheckBox) findViewById(R.id.gsr);
        resp2Check = (CheckBox) findViewById(R.id.resp2);
        bphegCheck = (CheckBox) findViewById(R.id.bpheg);
        pressureCheck = (CheckBox) findViewById(R.id.pressure);
        tempCheck = (CheckBox) findViewById(R.id.temp);
        graphLayoutBVP = (LinearLayout) findViewById(R.id.graphLayoutBVP);
        stopButton = (Button) findViewById(R.id.exit);
        minEditText = (EditText) findViewById(R.id.minRange);
        maxEditText = (EditText) findViewById(R.id.maxRange);
        samplesEditText = (EditText) findViewById(R.id.sampleRange);
        bvpCheck.setOnCheckedChangeListener(this);
        gsrCheck.setOnCheckedChangeListener(this);
        respCheck.setOnCheckedChangeListener(this);
        resp2Check.setOnCheckedChangeListener(this);
        bphegCheck.setOnCheckedChangeListener(this);
        pressureCheck.setOnCheckedChangeListener(this);
        tempCheck.setOnCheckedChangeListener(this);
        // Settings live in a private preferences file named after the app; missing values get the
        // defaults 3072, 1024 and 600 and are written back once through the apply below.
        preference = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = preference.edit();
        maxRange = preference.getString(LevroshConstant.MAX_RANGE, null);
        if (maxRange == null) {
            maxEditText.setText("3072");
            editor.putString(LevroshConstant.MAX_RANGE, "3072");
            maxRange = "3072";
        } else
            maxEditText.setText(maxRange);
        minRange = preference.getString(LevroshConstant.MIN_RANGE, null);
        if (minRange == null) {
            minEditText.setText("1024");
            editor.putString(LevroshConstant.MIN_RANGE, "1024");
            minRange = "1024";
        } else
            minEditText.setText(minRange);
        samples = preference.getString(LevroshConstant.SAMPLES_COUNT, null);
        if (samples == null) {
            samplesEditText.setText("600");
            editor.putString(LevroshConstant.SAMPLES_COUNT, "600");
            samples = "600";
        } else {
            samplesEditText.setText(samples);
        }
        editor.apply();
        // Enter or the IME done action saves the field, only if it is a number, and reapplies all
        // graph settings; returning false leaves the action to the default handling.
        maxEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveChangesToPreference(LevroshConstant.MAX_RANGE, maxEditText.getText().toString());
                    applyGraphSettings();

                }
                return false;
            }
        });
        minEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveChangesToPreference(LevroshConstant.MIN_RANGE, minEditText.getText().toString());
                    applyGraphSettings();
                }
                return false;
            }
        });
        samplesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveChangesToPreference(LevroshConstant.SAMPLES_COUNT, samplesEditText.getText().toString());
                    applyGraphSettings();
                }
                return false;
            }
        });
        // Starting scaling: with subtractor 1400 and divider 10, a raw value of 1900 maps to (1900
        // - 1400) / 10 = 50 before any adaptation.
        _dynRangePos = 0;
        _dynRangeReady = false;
        _dynamicSubtractor = 1400;
        _dynamicOldRawBVP = 0;
        _dynamicOldBVP = 0;
        _dynamicDivider = 10;
        // Needs maxRange, minRange and samples set above, since the graph's Y bounds and view port
        // are parsed from them.
        initGraphSeries();
        handler = new Handler();
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the expiry callback first keeps it from showing its dialog after the
                // session has been ended here.
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                    runnable = null;
                }
                _sessionStopped = true;
                if (deviceController != null) {
                    deviceController.close();
                }
                // Hiding the button marks the session as ended for onDestroy, which then skips
                // sending a second end event.
                stopButton.setVisibility(View.INVISIBLE);
                if (tcpSocketTask != null) {
                    long time = lastTimeStamp - startedTime;
                    ProtocolMessage stoppedEventMessage = createEventMessage(SESSION_FINISHED, time, 0, "Session End");
                    tcpSocketTask.send(stoppedEventMessage);
                    tcpSocketTask.stop();
                }
                finish();
            }
        });
        // The socket is used only when both address and port are non-empty strings.
        if (G.communication_ip != null && G.communication_ip.length() > 0 && G.communication_port != null && G.communication_port.length() > 0) {
            tcpSocketTask = new SocketAsyncTask();
            // Running on the thread pool executor lets this task run in parallel with other
            // AsyncTasks instead of queueing behind them.
            tcpSocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        uploadExecutor = new UploadDataExecutor();
        if (tcpSocketTask != null) {
            tcpSocketTask.start();
            long time = lastTimeStamp - startedTime;
            ProtocolMessage startedEventMessage = createEventMessage(SESSION_STARTED, time, 0, "Session Started");
            tcpSocketTask.send(startedEventMessage);
        }
        // Cleared before the controller is opened, so the first full packet can already go out
        // over the socket.
        _sessionStopped = false;
        // If no real device is attached, deviceController stays null and no data arrives; every
        // later use checks it for null.
        startUsbController();
        // Runs once after the maximum session length unless the stop button or onDestroy removes
        // it first, and does nothing when the activity is already finishing; it closes the
        // controller, shows a dialog whose OK hides the stop button, and reports the reason over
        // the socket.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (deviceController != null) {
                        deviceController.close();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(BioFeedbackActivity.this);
                    builder.setMessage("Your session has been expired");
                    builder.setTitle("Session Expire");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopButton.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    if (tcpSocketTask != null) {
                        long time = lastTimeStamp - startedTime;
                        ProtocolMessage maxLengthReachedPcs = createEventMessage(SESSION_FINISHED, time, 0, "Max Session length of " + G.max_session_length + " seconds reached.");
                        tcpSocketTask.send(maxLengthReachedPcs);
                    }
                }

            }
        };
        // The delay is in milliseconds, so a maximum length of 300 seconds posts the callback
        // 300000 ms ahead.
        handler.postDelayed(runnable, G.max_session_length * 1000);
    }

    /**
     * Unregisters the controller's receiver and cancels the expiry callback; if the stop button is
     * still visible, meaning neither stop nor the expiry dialog's OK ran, it also stops the
     * session and sends its end event.
     */
    @Override
    protected void onDestroy() {
        if (deviceController != null) {
            deviceController.unregisterReceiver(this);
        }
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        if (stopButton.getVisibility() == View.VISIBLE) {
            _sessionStopped = true;
            if (deviceController != null) {
                deviceController.close();
            }
            if (tcpSocketTask != null) {
                long time = lastTimeStamp - startedTime;
                ProtocolMessage stoppedEventMessage = createEventMessage(SESSION_FINISHED, time, 0, "Session End");
                tcpSocketTask.send(stoppedEventMessage);
            }
        }
        // A session that expired has already sent its end event, but its socket is still open.
        if (tcpSocketTask != null) {
            tcpSocketTask.stop();
        }
        super.onDestroy();
    }

    /**
     * The connection callbacks do nothing; the session only reacts to incoming data.
     */
    @Override
    public void onAttached() {

    }

    @Override
    public void onDetached() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * Unpacks one sample of every signal plus its time stamp; under Bundle's defaults a missing
     * int or long key reads as 0.
     */
    @Override
    public void onDataReceived(Bundle bfaData) {
        updateGraph(
                bfaData.getInt(BfaDeviceController.DATA_BVP),
                bfaData.getInt(BfaDeviceController.DATA_GSR),
                bfaData.getInt(BfaDeviceController.DATA_RESP),
                bfaData.getInt(BfaDeviceController.DATA_RESP2),
                bfaData.getInt(BfaDeviceController.DATA_BPHEG),
                bfaData.getInt(BfaDeviceController.DATA_PRESSURE),
                bfaData.getInt(BfaDeviceController.DATA_TEMP),
                bfaData.getLong(BfaDeviceController.DATA_TIME)
        );
    }

    /**
     * Only the seven signal check boxes are registered with this listener, and any other id
     * throws. Checking adds the matching series back to the graph and unchecking removes it; the
     * series keeps receiving data either way.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        GraphViewSeries graphViewSeries;

        switch (checkBox.getId()) {
            case (R.id.bvp):
                graphViewSeries = bvpGraphViewSeries;
                break;
            case (R.id.gsr):
                graphViewSeries = gsrGraphViewSeries;
                break;
            case (R.id.resp):
                graphViewSeries = respGraphViewSeries;
                break;
            case (R.id.resp2):
                graphViewSeries = resp2GraphViewSeries;
                break;
            case (R.id.bpheg):
                graphViewSeries = bphegGraphViewSeries;
                break;
            case (R.id.pressure):
                graphViewSeries = pressureGraphViewSeries;
                break;
            case (R.id.temp):
                graphViewSeries = tempGraphViewSeries;
                break;
            default:
                throw new IllegalArgumentException("Series with id=" + checkBox.getId() + " is unsupported");
        }

        if (isChecked) {
            graphView.addSeries(graphViewSeries);
        } else {
            graphView.removeSeries(graphViewSeries);
        }
    }

    /**
     * Re-reads the sample count and both axis bounds from the text fields. A field that is empty
     * or not a number leaves the settings from that field on unchanged. Sample counts of 1000 or
     * more are cut to 999, both in the view port and in the field.
     */
    private void applyGraphSettings() {
        // Both steps share one try, so a sample count that does not parse also leaves the Y bounds
        // as they were.
        try {
            samples = samplesEditText.getText().toString();
            int viewPortIndex = Integer.parseInt(samples);
            if(viewPortIndex>=1000){
                viewPortIndex = 999;
                samplesEditText.setText("999");
            }
            graphView.setViewPort(0, viewPortIndex);
            graphView.setManualYAxis(true);
            // setManualYAxisBounds takes the maximum first, then the minimum.
            graphView.setManualYAxisBounds(Integer.parseInt(maxEditText.getText().toString()), Integer.parseInt(minEditText.getText().toString()));
        } catch (NumberFormatException e) {
            // the field that is not a number waits for the user to correct it
        }
    }

    /**
     * Time stamp of the last full packet; session events subtract startedTime from it, so an end
     * event carries the time of the last completed packet rather than the moment of stopping.
     */
    private static long lastTimeStamp;

    /**
     * Called once per sample: stores every signal at _posInData, finishes a packet when the
     * buffers are full, and schedules the sample to be drawn.
     */
    private void updateGraph(final int bvp, final int gsr, final int resp, final int resp2, final int bpheg, final int pressure, final int temp, long timeStamp) {
        // Must run before _posInData is incremented so the scaled and raw BVP land in the same
        // slot as the other signals.
        processRawBvp(bvp);
        _gsr[_posInData] = gsr;
        _resp[_posInData] = resp;
        _resp2[_posInData] = resp2;
        _bpheg[_posInData] = bpheg;
        _pressure[_posInData] = pressure;
        _temp[_posInData] = temp;
        ++_posInData;

        // With 60 samples per packet, the 60th call fills index 59, _posInData becomes 60, the
        // packet is processed and the index is reset to 0.
        if (_posInData == ONE_SEC_DATA_LEN) {
            _packetNumber++;
            lastTimeStamp = timeStamp;
            // Each of these signals is averaged down from 60 values to its per-second count, while
            // BVP is sent at its full 60 values.
            short[] gsrSamples = compressData(_gsr, GSR_VALUES_PER_SECOND_COUNT);
            short[] respSamples = compressData(_resp, RESP_VALUES_PER_SECOND_COUNT);
            short[] resp2Samples = compressData(_resp2, RESP2_VALUES_PER_SECOND_COUNT);
            short[] bphegSamples = compressData(_bpheg, BPHEG_VALUES_PER_SECOND_COUNT);
            short[] pressureSamples = compressData(_pressure, PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] tempSamples = compressData(_temp, TEMP_VALUES_PER_SECOND_COUNT);
            if (tcpSocketTask != null) {
                // After the session is stopped, full packets are still built but no longer sent
                // over the socket.
                if (!_sessionStopped) {
                    long time = lastTimeStamp - startedTime;
                    tcpSocketTask.send(createBvpMessage(_bvp, _rawBvp, time));
                    tcpSocketTask.send(createTgsrMessage(gsrSamples, time));
                    tcpSocketTask.send(createTtempMessage(tempSamples, time));
                    tcpSocketTask.send(createTrespMessage(respSamples, resp2Samples, time));
                    tcpSocketTask.send(createBphegMessage(bphegSamples, time));
                    tcpSocketTask.send(createPressureMessage(pressureSamples, time));
                }
            } else {
                // BVP becomes one char per sample from its low byte, which holds the whole scaled
                // value since it lies between 2 and 100; GSR, respiration and temperature become
                // comma separated five-digit numbers, so 123 and 45 give "00123,00045". RESP2,
                // BPHEG and pressure are not part of this upload.
                StringBuilder bvpString = new StringBuilder();
                for (short v : _bvp) {
                    bvpString.append((char) (v & 0xFF));
                }
                StringBuilder gsrString = new StringBuilder();
                for (int i = 0, len = gsrSamples.length; i < len; ++i) {
                    if (i > 0) {
                        gsrString.append(',');
                    }
                    gsrString.append(String.format(Locale.US, "%05d", gsrSamples[i]));
                }
                StringBuilder respString = new StringBuilder();
                for (int i = 0, len = respSamples.length; i < len; ++i) {
                    if (i > 0) {
                        respString.append(',');
                    }
                    respString.append(String.format(Locale.US, "%05d", respSamples[i]));
                }
                StringBuilder tempString = new StringBuilder();
                for (int i = 0, len = tempSamples.length; i < len; ++i) {
                    if (i > 0) {
                        tempString.append(',');
                    }
                    tempString.append(String.format(Locale.US, "%05d", tempSamples[i]));
                }
                // The time goes out as the difference from startedTime in decimal text.
                uploadDataToServer(bvpString.toString(), tempString.toString(), gsrString.toString(), respString.toString(), String.valueOf(timeStamp - startedTime));
            }
            _posInData = 0;
        }
        // Every sample is drawn on the UI thread whichever packet path ran; the parameters are
        // final so this runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadPendingDataToGraph(bvp, gsr, resp, resp2, bpheg, pressure, temp);
            }
        });
    }


    /**
     * All seven series start on the graph with no data; only the Y bounds come from the saved max
     * and min.
     */
    private void initGraphSeries() {
        graphView = createGraphView("", graphLayoutBVP);

        bvpGraphViewSeries = new GraphViewSeries("BVP",
                new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(bvpGraphViewSeries);
        graphView.setManualYAxisBounds(Integer.parseInt(maxRange), Integer.parseInt(minRange));

        tempGraphViewSeries = new GraphViewSeries("Temp",
                new GraphViewSeries.GraphViewSeriesStyle(Color.BLACK, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(tempGraphViewSeries);

        gsrGraphViewSeries = new GraphViewSeries("GSR",
                new GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(gsrGraphViewSeries);

        respGraphViewSeries = new GraphViewSeries("RESP",
                new GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(respGraphViewSeries);

        resp2GraphViewSeries = new GraphViewSeries("RESP2",
                new GraphViewSeries.GraphViewSeriesStyle(Color.YELLOW, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(resp2GraphViewSeries);

        bphegGraphViewSeries = new GraphViewSeries("BPHEG",
                new GraphViewSeries.GraphViewSeriesStyle(Color.CYAN, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(bphegGraphViewSeries);

        pressureGraphViewSeries = new GraphViewSeries("PRES",
                new GraphViewSeries.GraphViewSeriesStyle(Color.MAGENTA, 3), new GraphView.GraphViewData[]{});
        graphView.addSeries(pressureGraphViewSeries);
    }

    /**
     * Also stores the new view in graphView. Horizontal labels are hidden and the view port spans
     * x from 0 to the saved sample count, 600 wide by default.
     */
    private GraphView createGraphView(String graphName, LinearLayout graphLayout) {
        graphView = new LineGraphView(this, graphName);
        graphView.getGraphViewStyle().setGridColor(Color.BLUE);
        graphView.setScrollable(true);
        graphView.setScalable(true);
        graphView.setShowLegend(true);
        graphView.setShowHorizontalLabels(false);
        graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);
        graphView.setLegendWidth(100);
        graphView.setManualYAxis(true);
        graphLayout.addView(graphView);
        graphView.setViewPort(0, Integer.parseInt(samples));
        return graphView;
    }

    /**
     * G.simulating picks the simulated controller with no connection check; otherwise a real
     * controller is created only when a BFA device is attached, and a dialog asks the user to
     * connect one if not.
     */
    private void startUsbController() {
        if (G.simulating) {
            deviceController = new SimulatedDeviceController(this, this);
            deviceController.openDevice();
        } else {
            if (!BfaDeviceController.isBfaDeviceConnected(this)) {
                showDailog("No Device Connected", "Connect a BFA Device with OTG USB cable and then tap on SCAN button");
            } else {
                deviceController = new BfaDeviceController(this, this);
                deviceController.openDevice();
            }
        }
    }

    private void showDailog(String title, String message) {
        DialogUtil.createDialog(title, message, this).show();
    }

    /**
     * Records the sample in the range window, adapts subtractor and divider towards the window's
     * min and max, then scales, steers and clamps the value and stores raw and scaled results at
     * _posInData. Before the first wrap adaptation starts once 120 samples are in, and after it on
     * every sample.
     */
    private void processRawBvp(int rawBvp) {
        _dynRangeValues[_dynRangePos] = rawBvp;
        ++_dynRangePos;
        if (_dynRangePos >= 180) {
            _dynRangeReady = true;
            _dynRangePos = 0;
        }

        // adjust dynamic range
        if (_dynRangeReady || _dynRangePos >= 120) {
            // minElement and maxElement scan indices below this bound, so before the first wrap
            // the newest sample at _dynRangePos - 1 is left out, and after it index 179 is left
            // out.
            int end = _dynRangePos - 1;

            if (_dynRangeReady) {
                end = 179;
            }

            int min = minElement(_dynRangeValues, end);
            int max = maxElement(_dynRangeValues, end);

            // A spread below NO_FINGER_NOISE_LEVEL is treated as no signal and freezes the
            // scaling, unless server is false.
            if ((max - min) >= NO_FINGER_NOISE_LEVEL || !server) {
                final int offs = 100;
                // The target subtractor sits 100 below the window minimum, and the target divider
                // spreads min up to max + 100 over 100 units; with min 1500, max 1700 and the
                // subtractor at 1400, the divider target is (1700 + 100 - 1400) / 100 = 4.0.
                // Moving by 1 and by 0.1 per sample towards these targets makes a jump in level
                // adapt gradually.
                final int newSubtractor = min - offs;
                if (newSubtractor > _dynamicSubtractor) {
                    _dynamicSubtractor++;
                } else if (newSubtractor < _dynamicSubtractor) {
                    _dynamicSubtractor--;
                }
                final float newDivider = (float) (max + offs - _dynamicSubtractor) / 100; // 100 is diff between target top and bottom values
                if (newDivider > _dynamicDivider) {
                    _dynamicDivider += 0.1;
                } else if (newDivider < _dynamicDivider) {
                    _dynamicDivider -= 0.1;
                }
            }
        }
        // This gives (raw - subtractor) / divider. With raw 1600, subtractor 1400 and divider
        // 4.0 the value is 50.
        int value = (int) ((rawBvp / _dynamicDivider) - (_dynamicSubtractor / _dynamicDivider));

        // do not decrease when growing and do not increase when falling
        if (_dynamicOldRawBVP > rawBvp) {
            // Example: raw falls from 1700 to 1650 but the new scaling gives 60 after a previous
            // 55; the value becomes 54. An unchanged raw value repeats the previous scaled value.
            if (_dynamicOldBVP < value) {
                value = _dynamicOldBVP - 1;
            }
        } else if (_dynamicOldRawBVP < rawBvp) {
            if (_dynamicOldBVP > value) {
                value = _dynamicOldBVP + 1;
            }
        } else {
            value = _dynamicOldBVP;
        }

        // After both clamps the value lies between NO_FINGER_NOISE_LEVEL and 100, so it fits the
        // short buffer and one byte of the upload string.
        if (value < NO_FINGER_NOISE_LEVEL) {
            value = NO_FINGER_NOISE_LEVEL;
        }
        if (value > 100) {
            value = 100;
        }

        _dynamicOldRawBVP = rawBvp;
        _dynamicOldBVP = value;
        // The raw value is cast to short, so raw values above 32767 wrap.
        _rawBvp[_posInData] = (short) rawBvp;
        _bvp[_posInData] = (short) value;
    }

    /**
     * Hands the strings to UploadRunnable in the order BVP, respiration, temperature, GSR, time,
     * which differs from this method's parameter order; the executor runs the task.
     */
    private void uploadDataToServer(String bvpString, String tempString, String gsrString, String respString, String timeStamp) {
        uploadExecutor.executeTask(new UploadRunnable(bvpString, respString, tempString, gsrString, timeStamp));
    }

    /**
     * Each series has its own x counter, advanced by one per sample; appendData scrolls to the
     * newest point and keeps at most 10000 points per series. The BVP series shows the raw value,
     * not the scaled one.
     */
    private void reloadPendingDataToGraph(int bvp, int gsr, int resp, int resp2, int bpheg, int pressure, int temp) {
        bvpXIndex++;
        bvpGraphViewSeries.appendData(new GraphView.GraphViewData(bvpXIndex, bvp), true, 10000);
        gsrXIndex++;
        gsrGraphViewSeries.appendData(new GraphView.GraphViewData(gsrXIndex, gsr), true, 10000);
        respXIndex++;
        respGraphViewSeries.appendData(new GraphView.GraphViewData(respXIndex, resp), true, 10000);
        resp2XIndex++;
        resp2GraphViewSeries.appendData(new GraphView.GraphViewData(resp2XIndex, resp2), true, 10000);
        bphegXIndex++;
        bphegGraphViewSeries.appendData(new GraphView.GraphViewData(bphegXIndex, bpheg), true, 10000);
        pressureXIndex++;
        pressureGraphViewSeries.appendData(new GraphView.GraphViewData(pressureXIndex, pressure), true, 10000);
        tempXIndex++;
        tempGraphViewSeries.appendData(new GraphView.GraphViewData(tempXIndex, temp), true, 10000);
    }

    private void saveChangesToPreference(String key, String value) {
        // Only a number is stored, so that onCreate can always parse the saved settings.
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        // commit writes synchronously, unlike the apply in onCreate.
        editor.putString(key, value).commit();
    }


    /**
     * Compresses data from <CODE>data.length</CODE> to <CODE>compDataLength</CODE> elements
     *
     * @param data           source data
     * @param compDataLength target data size
     * @return compressed data
     */
    private static short[] compressData(int[] data, int compDataLength) {
        // Windows are data.length / compDataLength wide by integer division, so leftover elements
        // at the end are ignored and a compDataLength of 0 throws ArithmeticException. With 60
        // values and 10 windows each output is the truncated mean of 6 inputs; means outside the
        // short range wrap on the cast.
        final int windowSize = data.length / compDataLength;
        final int windowsCount = compDataLength;
        short[] destinationArray = new short[compDataLength];
        // each window is averaged over windowSize elements
        for (int i = 0; i < windowsCount; ++i) {
            int sum = 0;
            int firstWindowElement = i * windowSize;
            for (int k = 0; k < windowSize; ++k) {
                sum += data[firstWindowElement + k];
            }
            destinationArray[i] = (short) (sum / windowSize);
        }
        return destinationArray;
    }


    /**
     * Gets minimum from array positions 0.. till_position -1
     */
    private static int minElement(int[] arr, int till_position) {
        // A negative bound returns 0, and a bound of 0 or 1 returns arr[0] alone.
        int min = 0;
        if (till_position >= 0) {
            min = arr[0];
            for (int i = 1; i < till_position; i++) {
                if (arr[i] < min) {
                    min = arr[i];
                }
            }
        }
        return min;
    }

    /**
     * Gets maximum from array positions 0.. till_position -1
     */
    private static int maxElement(int[] arr, int till_position) {
        // Same bounds as minElement: a negative bound returns 0, and a bound of 0 or 1 returns
        // arr[0].
        int max = 0;
        if (till_position >= 0) {
            max = arr[0];
            for (int i = 1; i < till_position; i++) {
                if (arr[i] > max) {
                    max = arr[i];
                }
            }
        }
        return max;
    }
}
