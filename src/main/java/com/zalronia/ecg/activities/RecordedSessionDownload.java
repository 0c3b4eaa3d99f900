/*
 * Downloads one recorded ECG session from the selected device and saves it as an EDF file with an
 * annotations signal. onCreate reads the session ID, channel count and sample rate from the
 * intent. The button, or a file picked in TinyFileSelector, then starts a DownloadFileAsync task.
 * That task attaches its own observers to the CommunicationManager observables, writes an EDF
 * header, connects in the chosen transfer mode and polls flags that the observers set until the
 * transfer ends, is cancelled or passes the reported size. The data observer packs incoming
 * samples into data records and writes each one at its file offset, and a finally block writes the
 * final record count into the header and closes the file.
 */
package com.zalronia.ecg.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.ecg.helpers.edf.EDFFileHeader;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGCommunicationAlertData;
import com.zalronia.model.ECGCommunicationBatteryData;
import com.zalronia.model.ECGCommunicationFileTransferControl;
import com.zalronia.model.ECGCommunicationServiceStatus;
import com.zalronia.model.ECGCommunicationSessionInfoData;
import com.zalronia.model.ECGConstants;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;
import com.zalronia.util.ProgressFileSessionDialogue;
import com.zalronia.util.SaveFileSessionDialogue;
import com.zalronia.util.TinyFileSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Its fields are shared by the UI thread, the background loop and observer callbacks on the
 * communication side, and each download resets them before use.
 */
public class RecordedSessionDownload extends FragmentActivity {

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    private static final String LOG_TAG = "RecordedSessionDownload";

    public TextView labelSessionInfoTV;

    /**
     * Null whenever no progress dialog is showing, which is why dismiss and update check it first.
     */
    private ProgressFileSessionDialogue myProgressIndicatorDialogue;
    /**
     * Set only while the save-name dialog is open; cleared by the picker result or by a negative
     * click.
     */
    private DialogFragment mySaveFileNameDialogue;

    private ECGDevice selectedDevice;

    /**
     * Either a bare name, which doInBackground places in the app's download folder, or a full path
     * from the file picker.
     */
    public String fileName = "downloadedecg.edf";

    /**
     * Blocks a second download while one is running; onPostExecute and the negative-click handler
     * clear it.
     */
    private boolean buttonPressed = false;
    private boolean saveFileNameSelected = false;

    /**
     * Set by the progress dialog's cancel; the background loop and the data observer both poll it,
     * and onPostExecute clears it.
     */
    private boolean cancelAsyncTask;

    int batValue = 0;
    int alrtValue = 0;

    /**
     * Stays -1 until onCreate or onActivityResult copies the session ID from the intent extras.
     */
    byte requestedSessionID = -1;

    /**
     * Both start at -1, and startSessionDownload refuses to run unless each is above zero.
     */
    byte session_numOfChannels = -1;
    short session_sampleRate = -1;
    /**
     * Computed in doInBackground as sample rate times whole seconds per record; for example 250 Hz
     * with 1-second records gives 250.
     */
    int numOfSamplesOfECGChannelsPerRecord = -1;
    /**
     * preparingToDownload covers the gap between connect and the transfer start; downloadOngoing
     * covers start to completion, and the download loop runs while either is true.
     */
    private boolean preparingToDownload;
    private boolean downloadOngoing;
    private FILE_DOWNLOAD_MODE fileDownloadMode;
    /**
     * datumsReceived counts samples in the current record and restarts at each new record;
     * recordsWritten counts records started, not records finished.
     */
    private int datumsReceived = 0;
    private int recordsWritten = 0;
    /**
     * True from the moment a new record is begun until its first successful write; if still true
     * at close, the count is lowered by one.
     */
    private boolean recordBatchUncommitted = false;
    /**
     * doInBackground sets this to 1.0 before building the header, so each record spans one second.
     */
    private static Double edfRecordsDurationInSeconds = 0.0;

    /**
     * One digital value per signal that stands for 0 physical units; new record buffers are filled
     * with it before samples arrive.
     */
    private int[] signalDigitalZero;

    /**
     * Holds one data record: each channel's samples as 16-bit little-endian values, channel after
     * channel, then 100 bytes for the annotations signal.
     */
    private byte[] signalsOneDataRecordSpace;
    private int sizeOfOneDataRecordSpace;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get the passed in bundle
        Bundle extras = getIntent().getExtras();
        String action = (String) extras.get("Action");
        String labelSessionInfo = (String) extras.get("requestedSessionInfo");

        // The three session extras must be present with these boxed types; a missing key makes the
        // unboxing throw.
        requestedSessionID = ((Byte) extras.get("requestedSessionID")).byteValue();

        session_numOfChannels = ((Byte) extras.get("requestedSessionNumOfChannels")).byteValue();
        session_sampleRate = ((Short) extras.get("requestedSessionSampleRate")).shortValue();

        // All download flags and counters start cleared so the first button press is accepted.
        preparingToDownload = false;
        downloadOngoing = false;
        cancelAsyncTask = false;
        saveFileNameSelected = false;

        datumsReceived = 0;
        recordsWritten = 0;
        recordBatchUncommitted = false;

        // Keeps the screen awake while this activity is shown, for the length of a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.download_recorded_session);

        labelSessionInfoTV = (TextView) findViewById(R.id.dlSession_selectedSessionSummaryInfo);
        labelSessionInfoTV.setText(labelSessionInfo);

        // The button handler sets this mode again before each start, so every button-started
        // download uses the full-session connect mode.
        fileDownloadMode = FILE_DOWNLOAD_MODE.DEFAULT_FILE_DOWNLOAD;

        Button startGetFileBTN = (Button) findViewById(R.id.dlSession_btnStartGetFile);
        startGetFileBTN.setEnabled(true);
        startGetFileBTN.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        fileDownloadMode = FILE_DOWNLOAD_MODE.DEFAULT_FILE_DOWNLOAD;
                        startSessionDownload(v);
                    }
                });

        // Creates the download folder up front so a relative file name later resolves to a folder
        // that exists.
        EDFFileUtils.checkAndCreateAppDirectory(this.getResources().getString(R.string.app_name)
                + File.separator + "myECGdownloads");

    }

    /****************
     * Start Session Download  (based on global "fileDownloadMode")
     */
    public void startSessionDownload(View v) {
        // Ignores taps while a download runs and while either session value is still unset or not
        // positive.
        if (!buttonPressed && (this.session_numOfChannels > 0) && (this.session_sampleRate > 0)) {
            buttonPressed = true;
            // Pressing the button skips the save dialog: the name is generated from the current
            // time and the task starts at once.
            saveFileNameSelected = true;

            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

            // Gives names like downloadedecg_yyyy-MM-dd-HH-mm-ss.edf, relative to the app folder.
            fileName = new String("downloadedecg_" + dateFormat.format(date) + ".edf");

            // The argument is not read; doInBackground uses the requestedSessionID field instead.
            new DownloadFileAsync().execute(requestedSessionID);
        }

    }

    /****************
     * getting the filename back !!!
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the picker launched by doSaveFileSessionDialoguePositiveClick is handled; other
        // request codes are ignored.
        if (requestCode == Constants.PICK_FILE_TO_SAVE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // Path and name are joined with no separator added, so the picker's path value
                // must already end with one.
                fileName = ((String) extras.get("pathName")) + ((String) extras.get("fileName"));

                // Reads back the session values that the positive-click handler put on the picker
                // intent.
                this.requestedSessionID = ((Byte) extras.get("requestedSessionID")).byteValue();

                this.session_numOfChannels = ((Byte) extras.get("requestedSessionNumOfChannels")).byteValue();
                this.session_sampleRate = ((Short) extras.get("requestedSessionSampleRate")).shortValue();

                // The check is case-insensitive: "a.EDF" is kept, and "a" and "aedf" get ".edf".
                if (!fileName.toLowerCase().endsWith(".edf"))
                    fileName = fileName + ".edf";

                saveFileNameSelected = true;

                if (mySaveFileNameDialogue != null) {
                    mySaveFileNameDialogue.dismiss();
                    mySaveFileNameDialogue = null;
                }
                if (saveFileNameSelected)
                    new DownloadFileAsync().execute(requestedSessionID);

            } else {
                // A cancelled picker is handled like the dialog's negative button, so the start
                // button works again.
                doSaveFileSessionDialogueNegativeClick();
            }
        }
    }

    void showSaveFileSessionDialogue() {
        mySaveFileNameDialogue = SaveFileSessionDialogue.newInstance();
        mySaveFileNameDialogue.show(this.getSupportFragmentManager(), "dialogSave");
    }

    void showProgressFileSessionDialogue() {
        myProgressIndicatorDialogue = ProgressFileSessionDialogue.newInstance();
        myProgressIndicatorDialogue.show(this.getSupportFragmentManager(), "dialogProgress");
    }

    void dismissProgressFileSessionDialogue() {
        if (myProgressIndicatorDialogue != null) {
            myProgressIndicatorDialogue.dismiss();
            myProgressIndicatorDialogue = null;
        }
    }

    /**
     * Called from onProgressUpdate on the UI thread; a percentage that arrives after dismissal is
     * dropped.
     */
    void updateProgressFileSessionDialogue(int myProgress) {
        if (myProgressIndicatorDialogue != null) {
            myProgressIndicatorDialogue.setProgress(myProgress);
        }
    }

    /**
     * Only sets the flag; the background loop notices within one 100 ms poll and leaves through
     * its finally block.
     */
    public void doProgressFileSessionDialogueCancel() {
        cancelAsyncTask = true;
    }

    /**
     * Opens the picker on the download folder filtered to edf files, passing the session values
     * along so onActivityResult can read them back.
     */
    public void doSaveFileSessionDialoguePositiveClick() {
        Intent i = new Intent(this, TinyFileSelector.class);
        i.putExtra("pathName", this.getResources().getString(R.string.app_name)
                + File.separator + "myECGdownloads");
        i.putExtra("extensions", "edf");
        i.putExtra("fileName", "");

        i.putExtra("requestedSessionID", requestedSessionID);
        i.putExtra("requestedSessionNumOfChannels", session_numOfChannels);
        i.putExtra("requestedSessionSampleRate", session_sampleRate);

        startActivityForResult(i, Constants.PICK_FILE_TO_SAVE);
    }

    /**
     * Clears both flags and closes the save dialog so a new download can be started.
     */
    public void doSaveFileSessionDialogueNegativeClick() {
        saveFileNameSelected = false;
        if (buttonPressed)
            buttonPressed = false;
        if (mySaveFileNameDialogue != null) {
            mySaveFileNameDialogue.dismiss();
            mySaveFileNameDialogue = null;
        }
    }

    /***************
     * Activity is on Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /***************
     * Activity is on Pause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /***************
     * Activity being restarted from stopped state
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /***************
     * Activity being destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a session ID, reports progress as a percentage string and returns null on success or a
     * failure message for a toast.
     */
    class DownloadFileAsync extends AsyncTask<Byte, String, String> {
        /**
         * Polling interval of the download loop, in milliseconds.
         */
        private final int sleeptime = 100;
        private CommunicationBatteryObserver commBatteryObserver;
        private CommunicationAlertObserver commAlertObserver;
        private CommunicationDataObserver commDataObserver;
        private CommunicationStatusObserver commStatusObserver;
        private CommunicationLeadPayloadObserver commLeadPayloadObserver;
        private CommunicationFileTransferControlObserver commFileTransferCtrlObserver;
        private CommunicationSessionFileInfoObserver commSessionFileInfoObserver;
        private File dlFile;
        /**
         * lenghtOfFile stays -1 until the session info observer reports a size; totalCurrent is
         * the payload count from the lead payload observer, and both drive the progress
         * percentage.
         */
        private int lenghtOfFile;
        private long totalCurrent;
        /**
         * Shared with the data observer; whichever side closes the stream sets it to null so the
         * other stops using it.
         */
        private RandomAccessFile outputFileStreamRAF;
        private EDFFileHeader dlFileHeader;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up and every observer
            // is attached before the device is connected.
            showProgressFileSessionDialogue();

            totalCurrent = 0;
            lenghtOfFile = -1;

            commDataObserver = new CommunicationDataObserver();
            commLeadPayloadObserver = new CommunicationLeadPayloadObserver();
            commStatusObserver = new CommunicationStatusObserver();
            commBatteryObserver = new CommunicationBatteryObserver();
            commAlertObserver = new CommunicationAlertObserver();
            commFileTransferCtrlObserver = new CommunicationFileTransferControlObserver();
            commSessionFileInfoObserver = new CommunicationSessionFileInfoObserver();

            // deleteObservers drops every observer of each observable, so only this task's
            // observers receive callbacks during the download.
            CommunicationManager.getInstance().getChannelData().deleteObservers();
            CommunicationManager.getInstance().getLeadPayloadData().deleteObservers();
            CommunicationManager.getInstance().getConnectionStatus().deleteObservers();
            CommunicationManager.getInstance().getBatteryData().deleteObservers();
            CommunicationManager.getInstance().getAlertData().deleteObservers();
            CommunicationManager.getInstance().getFileTransferControl().deleteObservers();
            CommunicationManager.getInstance().getSessionInfoData().deleteObservers();


            // Resets run after the old observers are gone and before the new ones are attached.
            CommunicationManager.getInstance().getConnectionStatus().reset();
            CommunicationManager.getInstance().getChannelData().reset();
            CommunicationManager.getInstance().getLeadPayloadData().reset();
            CommunicationManager.getInstance().getBatteryData().reset();
            CommunicationManager.getInstance().getAlertData().reset();
            CommunicationManager.getInstance().getCommandData().reset();
            CommunicationManager.getInstance().getFileTransferControl().reset();
            CommunicationManager.getInstance().getSessionInfoData().reset();

            // Seven observers are attached here and detached one by one in onPostExecute.
            CommunicationManager.getInstance().getChannelData().addObserver(commDataObserver);
            CommunicationManager.getInstance().getLeadPayloadData().addObserver(commLeadPayloadObserver);
            CommunicationManager.getInstance().getConnectionStatus().addObserver(commStatusObserver);
            CommunicationManager.getInstance().getBatteryData().addObserver(commBatteryObserver);
            CommunicationManager.getInstance().getAlertData().addObserver(commAlertObserver);
            CommunicationManager.getInstance().getFileTransferControl().addObserver(commFileTransferCtrlObserver);
            CommunicationManager.getInstance().getSessionInfoData().addObserver(commSessionFileInfoObserver);

        }

        @Override
        protected String doInBackground(Byte... ecgSessionId) {
            // Nulled first so the finally block can tell which resources were actually created.
            dlFileHeader = null;
            outputFileStreamRAF = null;
            dlFile = null;

            try {
                try {

                    // Counters are reset per download, and the 1-second record length fixes both
                    // the duration field and the samples per record.
                    datumsReceived = 0;
                    recordsWritten = 0;
                    recordBatchUncommitted = false;
                    edfRecordsDurationInSeconds = 1.0d;

                    // The target file is opened for read and write before any header is built;
                    // failure to open it ends the task with the failure message.
                    selectedDevice = AppState.getInstance().getSelectedECGDevice();

                    // A name picked in TinyFileSelector is already a full path.
                    dlFile = new File(fileName).isAbsolute() ? new File(fileName) : new File(EDFFileUtils.getAbsolutePathForAppFolder(
                                    getResources().getString(R.string.app_name)
                                            + File.separator + "myECGdownloads"),
                            fileName);

                    // create a new file, if one does not exist
                    outputFileStreamRAF = new RandomAccessFile(dlFile, "rw");

                    //create header here and write it to disk. Update later only the no of data records

                    //@TODO: making up values of the header, need to make make them appropriate
                    String sVersion = "0";
                    String local_patient_ID_Code = "1234567890";
                    String local_patient_ID_Gender_F_M = "M";
                    String local_patient_ID_birthday_dd_MMM_yyyy = "08-AUG-1979";
                    String local_patient_ID_full_name = "John_Doe";
                    String local_patient_ID_extras = null;

                    // Locale.US gives English month abbreviations, which are uppercased for the
                    // recording-start field of the header.
                    SimpleDateFormat recordingIdDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                    SimpleDateFormat startDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.US);
                    String local_recording_ID_startdate =
                            recordingIdDateFormat.format(Calendar.getInstance().getTime()).toUpperCase(Locale.US);
                    String local_recording_ID_administration_code = "10-11";
                    String local_recording_ID_investigator_technician_code = "BOFH";
                    String local_recording_ID_equipment_code = "WECG_RevD";
                    String local_recording_ID_extras = null;

                    String start_date_recording_dd_mm_yy = startDateFormat.format(Calendar.getInstance().getTime());

                    String start_time_recording_hh_mm_ss = "00.00.00";

                    // EDF header size is 256 bytes plus 256 per signal, and the signal count
                    // includes annotations; with 3 channels that is 4 * 256 + 256 = 1280. The data
                    // observer reads this value back to find where records begin.
                    String number_of_bytes_in_header = "" + ((session_numOfChannels + 1) * 256 + 256);

                    // A placeholder; the finally block and the data observer's error path write
                    // the real count.
                    String number_of_data_records = "-1";//gets overwritten on file save
                    // With a duration of 1.0 this gives the field text "1.00000".
                    String duration_of_data_record = String.format(Locale.US, "%6.5f", edfRecordsDurationInSeconds);
                    String number_of_signals = "" + (session_numOfChannels + 1);

                    // Labels come from the constant table by index, so it must hold at least
                    // numOfChannels names; the extra last slot is the annotations signal.
                    String[] channelLabelsArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelLabelsArr[i] = ECGConstants.CHANNEL_NAMES_EDF_COMPLIANT[i];
                    }
                    channelLabelsArr[session_numOfChannels] = "EDF Annotations";

                    String[] channelTransducerTypeArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelTransducerTypeArr[i] = "AgAgCl electrodes";
                    }
                    channelTransducerTypeArr[session_numOfChannels] = " ";

                    String[] channelPhysDimArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelPhysDimArr[i] = "mV";
                    }
                    channelPhysDimArr[session_numOfChannels] = " ";


                    // ECG channels take their physical range from the constant tables at three
                    // decimals; the annotations signal gets -1..1 here and -32768..32767
                    // digitally.
                    String[] channelPhysMinArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelPhysMinArr[i] = String.format(Locale.US, "%.3f", ECGConstants.CHANNEL_PHYSICAL_MIN[i]);
                    }
                    channelPhysMinArr[session_numOfChannels] = "-1";

                    String[] channelPhysMaxArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelPhysMaxArr[i] = String.format(Locale.US, "%.3f", ECGConstants.CHANNEL_PHYSICAL_MAX[i]);
                    }
                    channelPhysMaxArr[session_numOfChannels] = "1";

                    String[] channelDigMinArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelDigMinArr[i] = ECGConstants.CHANNEL_DIGI_MIN[i].toString();
                    }
                    channelDigMinArr[session_numOfChannels] = "-32768";

                    String[] channelDigMaxArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        channelDigMaxArr[i] = ECGConstants.CHANNEL_DIGI_MAX[i].toString();
                    }
                    channelDigMaxArr[session_numOfChannels] = "32767";

                    String[] channelPrefilteringArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < (session_numOfChannels); i++) {
                        channelPrefilteringArr[i] = " ";
                    }
                    channelPrefilteringArr[session_numOfChannels] = " ";


                    // intValue truncates the duration, so only whole-second record lengths give
                    // the expected sample count.
                    numOfSamplesOfECGChannelsPerRecord = (int)(session_sampleRate) * edfRecordsDurationInSeconds.intValue();

                    String[] numberOfSamplesPerRecordArr = new String[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        numberOfSamplesPerRecordArr[i] = "" + numOfSamplesOfECGChannelsPerRecord;
                    }
                    // The annotations signal is declared as 50 two-byte samples, which is the 100
                    // bytes reserved per record below.
                    numberOfSamplesPerRecordArr[session_numOfChannels] = "" + 50;

                    signalDigitalZero = new int[session_numOfChannels + 1];
                    for (int i = 0; i < session_numOfChannels; i++) {
                        // Maps physical 0 linearly into the digital range; for example physical
                        // -5..5 with digital -32768..32767 gives -32768 + 5 * 65535 / 10 = -0.5,
                        // which the int cast truncates to 0.
                        signalDigitalZero[i] = (int) (ECGConstants.CHANNEL_DIGI_MIN[i]
                                + (0.0 - ECGConstants.CHANNEL_PHYSICAL_MIN[i]) *
                                (ECGConstants.CHANNEL_DIGI_MAX[i] - ECGConstants.CHANNEL_DIGI_MIN[i]) /
                                (ECGConstants.CHANNEL_PHYSICAL_MAX[i] - ECGConstants.CHANNEL_PHYSICAL_MIN[i]));
                    }
                    // The annotations signal has no baseline; its bytes are zero-filled instead.
                    signalDigitalZero[session_numOfChannels] = 0;

                    //reserve 100 additional bytes for the annotations signal
                    sizeOfOneDataRecordSpace = session_numOfChannels *
                            numOfSamplesOfECGChannelsPerRecord * 2 + 100;

                    // One record's size is channels * samples * 2 bytes plus 100; 3 channels at
                    // 250 samples gives 1600 bytes.
                    signalsOneDataRecordSpace =
                            new byte[sizeOfOneDataRecordSpace];

                    // The header is built and written with both parts before connecting, so every
                    // record offset computed later lands after it.
                    dlFileHeader = new EDFFileHeader(
                                    dlFile, sVersion,
                                    local_patient_ID_Code,
                                    local_patient_ID_Gender_F_M,
                                    local_patient_ID_birthday_dd_MMM_yyyy,
                                    local_patient_ID_full_name,
                                    local_patient_ID_extras,
                                    local_recording_ID_startdate,
                                    local_recording_ID_administration_code,
                                    local_recording_ID_investigator_technician_code,
                                    local_recording_ID_equipment_code,
                                    local_recording_ID_extras,
                                    start_date_recording_dd_mm_yy,
                                    start_time_recording_hh_mm_ss,
                                    number_of_bytes_in_header,
                                    number_of_data_records,
                                    duration_of_data_record,
                                    number_of_signals,
                                    channelLabelsArr,
                                    channelTransducerTypeArr,
                                    channelPhysDimArr,
                                    channelPhysMinArr,
                                    channelPhysMaxArr,
                                    channelDigMinArr,
                                    channelDigMaxArr,
                                    channelPrefilteringArr,
                                    numberOfSamplesPerRecordArr);

                    //write header to disk
                    dlFileHeader.saveToDisk(
                            outputFileStreamRAF, dlFile, EDFFileHeader.SAVE_HEADER_PART.EIA_ESA_BOTH, false);

                    // Each mode opens the connection for the requested session; any other value
                    // leaves the device unconnected and the loop waits until cancelled.
                    switch (fileDownloadMode) {
                        case FILE_DOWNLOAD_BY_SECONDS:
                            CommunicationManager.getInstance().connect(
                                    selectedDevice,
                                    CommunicationManager.VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_SECOND,
                                    requestedSessionID);
                            break;
                        case FILE_DOWNLOAD_BY_ADDRESS:
                            CommunicationManager.getInstance().connect(
                                    selectedDevice,
                                    CommunicationManager.VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_ADDRESS,
                                    requestedSessionID);
                            break;
                        case DEFAULT_FILE_DOWNLOAD:
                            CommunicationManager.getInstance().connect(
                                    selectedDevice,
                                    CommunicationManager.VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION,
                                    requestedSessionID);
                            break;
                        default:
                            break;
                    }

                    // Set after connect returns; the transfer-start callback clears it and sets
                    // downloadOngoing.
                    preparingToDownload = true;

                    // If the transfer never starts, preparingToDownload stays true and only a
                    // cancel ends this loop.
                    while (preparingToDownload || downloadOngoing) {
                        // The flag stays set until onPostExecute, so the data observer writes
                        // nothing more while the finally block closes the file.
                        if (cancelAsyncTask) {
                            break;
                        }

                        // No percentage is published until a size arrives, and a reported size of
                        // 0 is skipped to avoid dividing by zero.
                        if (lenghtOfFile != -1) {
                            if (lenghtOfFile > 0) {
                                // totalCurrent is a long, so totalCurrent * 100 does not overflow
                                // int; 5000 of 20000 reported bytes shows 25.
                                publishProgress(""
                                        + (int) ((totalCurrent * 100) / lenghtOfFile));
                                //stop once more than the reported file length has been received

                                if (totalCurrent > lenghtOfFile)
                                    break;
                            }
                        }
                        // An interrupted sleep is only logged and the loop keeps polling.
                        try {
                            Thread.sleep(sleeptime);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                } finally {
                    // Runs on normal end, cancel and exceptions alike, so the header always gets
                    // the final record count before closing. The data observer sets the stream to
                    // null after its own close, which skips this block. After a cancel the
                    // observer still gets samples on the session's thread: its lock keeps it from
                    // moving the shared file pointer while the header is written, and the null
                    // stream ends its writes.
                    synchronized (commDataObserver) {
                        // A null stream means the data observer already closed the file after a
                        // failed write. A record that was begun but never written is not counted:
                        // if 12 were started and the last write is pending, the header gets 11.
                        if (outputFileStreamRAF != null) {
                            //write number of records to header
                            if (recordBatchUncommitted)
                                recordsWritten--;

                            // Only the fixed header part is rewritten, updating the count in
                            // place; an exception here still closes the file and then reaches the
                            // catch below, which returns the failure message.
                            try {
                                dlFileHeader.getEiaHeader().setValueAt("number of data records", "" + recordsWritten);
                                dlFileHeader.saveToDisk(outputFileStreamRAF, dlFile, EDFFileHeader.SAVE_HEADER_PART.EIA_ONLY, false);
                            } finally {
                                // Closed even when the header rewrite fails
                                outputFileStreamRAF.close();
                                outputFileStreamRAF = null;
                            }
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                // Raised when the file cannot be opened; the message, or a fixed text if there is
                // none, goes to the log.
                if (e.getMessage() != null)
                    Log.e(LOG_TAG, e.getMessage());
                else
                    Log.e(LOG_TAG, "FileNotFoundException");
                return getString(R.string.pfsd_download_failed);
            } catch (Exception e) {
                // Any other failure, including a header write error from the finally block, also
                // ends with the failure message.
                if (e.getMessage() != null)
                    Log.e(LOG_TAG, e.getMessage());
                else
                    Log.e(LOG_TAG, "General Exception in RecordedSessionDownload Asynch Task");
                return getString(R.string.pfsd_download_failed);
            }
            // Null tells onPostExecute that no failure toast is needed.
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // The value is always a decimal integer produced by publishProgress in the loop.
            updateProgressFileSessionDialogue(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String failure) {
            // Clearing every flag lets the start button run a new download once this one finishes,
            // fails or is cancelled.
            downloadOngoing = false;
            preparingToDownload = false;
            cancelAsyncTask = false;
            buttonPressed = false;
            saveFileNameSelected = false;

            dismissProgressFileSessionDialogue();
            // doInBackground returns a message only when the file could not be written
            if (failure != null)
                Toast.makeText(RecordedSessionDownload.this, failure, Toast.LENGTH_LONG).show();

            // Since we have our payload downloaded, we can terminate the connection
            CommunicationManager.getInstance().disconnect();

            //Stop observing the data
            CommunicationManager.getInstance().getChannelData().deleteObserver(commDataObserver);
            // Only this task's observers are removed, leaving any others attached by later code in
            // place.
            CommunicationManager.getInstance().getLeadPayloadData().deleteObserver(commLeadPayloadObserver);
            CommunicationManager.getInstance().getConnectionStatus().deleteObserver(commStatusObserver);
            CommunicationManager.getInstance().getBatteryData().deleteObserver(commBatteryObserver);
            CommunicationManager.getInstance().getAlertData().deleteObserver(commAlertObserver);
            CommunicationManager.getInstance().getFileTransferControl().deleteObserver(commFileTransferCtrlObserver);
            CommunicationManager.getInstance().getSessionInfoData().deleteObserver(commSessionFileInfoObserver);

        }

        class CommunicationBatteryObserver implements Observer {
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    ECGCommunicationBatteryData batData = (ECGCommunicationBatteryData) arg;
                    // Scales a percentage to a 0..5 step with integer division: 80 gives 4 and 99
                    // also gives 4.
                    batValue = (batData.getBatteryPercentageValue() * 5) / 100;
                }
            }
        }

        class CommunicationAlertObserver implements Observer {
            String alertTypeDescription;

            public CommunicationAlertObserver() {
            }

            public void update(Observable o, Object arg) {
                if (arg != null) {
                    ECGCommunicationAlertData alrtData = (ECGCommunicationAlertData) arg;
                    // Each known alert code is mapped to a short text; any other code becomes
                    // "unknown".
                    alrtValue = alrtData.getAlertType();

                    switch (alrtValue) {
                        case ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_1:
                            alertTypeDescription = "Block space 01";
                            break;
                        case ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_2:
                            alertTypeDescription = "Block space 02";
                            break;
                        case ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_3:
                            alertTypeDescription = "Block space 03";
                            break;
                        case ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_4:
                            alertTypeDescription = "Block space 04";
                            break;
                        case ECGCommConstants.ALERT_DEBUG_CURR_SESSION:
                            alertTypeDescription = "current session";
                            break;
                        case ECGCommConstants.ALERT_GENERIC:
                            alertTypeDescription = "Generic";
                            break;
                        case ECGCommConstants.ALERT_MEM_FULL:
                            alertTypeDescription = "Memory Full";
                            break;
                        case ECGCommConstants.ALERT_DEBUG_SEND_SESSION:
                            alertTypeDescription = "sending session";
                            break;
                        default:
                            alertTypeDescription = "unknown";
                            break;
                    }
                }
            }
        }

        /**
         * update is synchronized on the observer, the same monitor the finally block in
         * doInBackground locks, so a record write and the final header rewrite never interleave.
         */
        class CommunicationDataObserver implements Observer {
            public CommunicationDataObserver() {
            }

            public synchronized void update(Observable o, Object arg) {
                // Samples are dropped before the session info is valid, before the transfer
                // starts, after a cancel and once the stream is closed.
                if (arg != null
                        && CommunicationManager.getInstance().getSessionInfoData().isSessionInfoValid()
                        && downloadOngoing
                        && !cancelAsyncTask
                        && outputFileStreamRAF != null) {

                    try {
                        ECGData ecgDataSig = (ECGData) arg;

                        //notice that the header lists #-of-SignalsInDataRecord as having annotations
                        //so that must be counted for when writing data!!!

                        int indexOfSampleEntryWithinRecord = (datumsReceived % numOfSamplesOfECGChannelsPerRecord);

                        // The index is datumsReceived modulo samples per record; with 250 per
                        // record, a remainder of 0 starts a new record and datumsReceived
                        // restarts, so it never passes 250.
                        if (indexOfSampleEntryWithinRecord == 0) {
                            datumsReceived = 0;
                            // The count rises as a record begins, so the record stays uncommitted
                            // until its first write succeeds.
                            recordsWritten = recordsWritten + 1;
                            recordBatchUncommitted = true;

                            //fill signalsOneDataRecordSpace with the digital zero of each channel
                            for (int ai = 0; ai < session_numOfChannels; ai++) {
                                // Channel ai occupies the bytes from samples * ai * 2; with 250
                                // samples, channel 1's sample 3 starts at byte 500 + 6 = 506, low
                                // byte first.
                                for (int aj = 0; aj < numOfSamplesOfECGChannelsPerRecord; aj++) {
                                    // Write sample aj of channel ai
                                    signalsOneDataRecordSpace[numOfSamplesOfECGChannelsPerRecord * ai * 2 + aj * 2] =
                                            (byte) (signalDigitalZero[ai] & 0x00FF);
                                    signalsOneDataRecordSpace[numOfSamplesOfECGChannelsPerRecord * ai * 2 + aj * 2 + 1] =
                                            (byte) (signalDigitalZero[ai] >> 8);
                                }
                            }

                            //add 100 zeros to pad annotations space
                            for (int ae = 0; ae < 100; ae++) {
                                // The annotation area starts right after the last channel's
                                // samples.
                                signalsOneDataRecordSpace[session_numOfChannels * numOfSamplesOfECGChannelsPerRecord * 2 + ae] = 0;
                            }

                            String tal_text;
                            // The onset is (recordsWritten - 1) * duration, so the first record
                            // gets "+0.00000" and the second "+1.00000", eight characters each.
                            tal_text = String.format(Locale.US, "+%6.5f", (recordsWritten - 1) * edfRecordsDurationInSeconds);
                            EDFFileUtils.writeStringToBytes(signalsOneDataRecordSpace, session_numOfChannels * numOfSamplesOfECGChannelsPerRecord * 2, tal_text, 8);

                            // Two bytes of value 20 end the onset text in EDF+ time-keeping
                            // annotation form; the remaining annotation bytes stay zero.
                            signalsOneDataRecordSpace[session_numOfChannels * numOfSamplesOfECGChannelsPerRecord * 2 + 8] = 20;
                            signalsOneDataRecordSpace[session_numOfChannels * numOfSamplesOfECGChannelsPerRecord * 2 + 8 + 1] = 20;
                        }

                        // Incremented after the index was taken, so the first sample of a record
                        // goes to slot 0.
                        datumsReceived = datumsReceived + 1;

                        // Each sample is stored as two bytes: the cast keeps the low 8 bits, and
                        // the shift gives the high byte with the sign kept.
                        for (int ai = 0; ai < session_numOfChannels; ai++) {
                            // Read value for channel ai
                            int myVal = ecgDataSig.getValue(ai);

                            signalsOneDataRecordSpace[numOfSamplesOfECGChannelsPerRecord * ai * 2 + indexOfSampleEntryWithinRecord * 2] = (byte) (myVal & 0x00FF);
                            signalsOneDataRecordSpace[numOfSamplesOfECGChannelsPerRecord * ai * 2 + indexOfSampleEntryWithinRecord * 2 + 1] = (byte) (myVal >> 8);
                        }

                        // After every sample the whole current record is written again at header
                        // size + (recordsWritten - 1) * record size; with a 1280-byte header and
                        // 1600-byte records, the third record starts at 4480.
                        if (indexOfSampleEntryWithinRecord == (numOfSamplesOfECGChannelsPerRecord - 1)) {
                        }

                        //make sure we are in the right place to write to the file !!!!!
                        outputFileStreamRAF.seek(
                                Integer.parseInt(dlFileHeader.getEiaHeader().getAttributeValueAt("number of bytes in header")) +
                                        ((recordsWritten - 1) * sizeOfOneDataRecordSpace));

                        //schedule all signals of this segment of data to be written in sequence on the output file
                        outputFileStreamRAF.write(signalsOneDataRecordSpace, 0, sizeOfOneDataRecordSpace);
                        // Cleared only after the write returns, so the record now counts toward
                        // the header total.
                        if (recordBatchUncommitted)
                            recordBatchUncommitted = false;

                    } catch (IOException ioException) {
                        // On a write failure the header count is fixed up here, the file is closed
                        // and the stream nulled, so later samples are dropped and the finally
                        // block skips its rewrite.
                        Log.e(LOG_TAG, ioException.getMessage());
                        if (outputFileStreamRAF != null) {
                            try {
                                //write number of records to header
                                if (recordBatchUncommitted)
                                    recordsWritten--;

                                // Same count rule as the finally block: a record that was begun
                                // but never written is left out.
                                dlFileHeader.getEiaHeader().setValueAt("number of data records", "" + recordsWritten);
                                dlFileHeader.saveToDisk(outputFileStreamRAF, dlFile, EDFFileHeader.SAVE_HEADER_PART.EIA_ONLY, false);

                                outputFileStreamRAF.close();
                            } catch (IOException headerRewriteException) {
                                // Closed even when the header rewrite fails
                                try {
                                    outputFileStreamRAF.close();
                                } catch (IOException ignored) {
                                }
                                outputFileStreamRAF = null;
                            }
                        }
                        // Nulled on every path out of the error handler, whether or not the header
                        // rewrite succeeded.
                        outputFileStreamRAF = null;
                    }

                }
            }
        }

        class CommunicationStatusObserver implements Observer {
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    ECGCommunicationServiceStatus commStatus = (ECGCommunicationServiceStatus) arg;
                    commStatus.getValue().toString();
                }
            }
        }

        class CommunicationFileTransferControlObserver implements Observer {
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    ECGCommunicationFileTransferControl fileTransferControl = (ECGCommunicationFileTransferControl) arg;

                    // Transfer start moves the loop from preparing to ongoing, and completion
                    // clears both, which ends the background loop.
                    switch (fileTransferControl.getValue()) {
                        case FILE_TRANSFER_STARTED:
                            downloadOngoing = true;
                            preparingToDownload = false;
                            break;

                        case FILE_TRANSFER_COMPLETE:
                            downloadOngoing = false;
                            preparingToDownload = false;
                            break;

                        // Idle only clears downloadOngoing; if preparingToDownload is still set,
                        // the loop keeps waiting.
                        case IDLE_NO_TRANSFER:
                            downloadOngoing = false;
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        class CommunicationSessionFileInfoObserver implements Observer {
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    ECGCommunicationSessionInfoData sessionInfoDataData = (ECGCommunicationSessionInfoData) arg;
                    // The reported session size enables the progress percentage in the download
                    // loop.
                    lenghtOfFile = sessionInfoDataData.getSessionReportedSize();
                }
            }
        }

        class CommunicationLeadPayloadObserver implements Observer {
            public void update(Observable o, Object arg) {
                if (arg != null) {
                    // The argument must be a boxed Long holding the payload count so far; any
                    // other type makes the cast throw.
                    totalCurrent = (Long) arg;
                }
            }
        }
    }

    /**
     * Each mode carries a one-byte code, and getFileDownloadMode maps a code back to its mode.
     */
    public enum FILE_DOWNLOAD_MODE {
        DEFAULT_FILE_DOWNLOAD((byte) 0x01),
        FILE_DOWNLOAD_BY_SECONDS((byte) 0x02),
        FILE_DOWNLOAD_BY_ADDRESS((byte) 0x03);

        private byte fdmCode;

        private FILE_DOWNLOAD_MODE(byte pfdmCode) {
            this.fdmCode = pfdmCode;
        }

        public byte getFdmCode() {
            return this.fdmCode;
        }

        /**
         * A linear search over the three values; a code with no match, such as 0x04, returns null.
         */
        public static FILE_DOWNLOAD_MODE getFileDownloadMode(byte pNumVal) {
            FILE_DOWNLOAD_MODE returnMode = null;

            for (FILE_DOWNLOAD_MODE item : FILE_DOWNLOAD_MODE.values()) {
                if (item.getFdmCode() == pNumVal) {
                    returnMode = item;
                    break;
                }
            }
            return returnMode;
        }
    }
}
