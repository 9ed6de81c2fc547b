/*
 * Exposes microphone recording to React Native JavaScript and reports back through
 * MOBILE_VOICE_CHAT_EVENT events. startVox and stopVox manage a named recording on recorderAudio.
 * startVoxFree and stopVoxFree manage a voice-activated recording on recorder, together with a
 * SoundLevelThread that samples its amplitude every 200 ms, runs checkMicrophoneIsOn and emits
 * micReady when the result changes. Two headset-plug receivers drive the voice-activated path:
 * unplugging stops it in both, and plugging in restarts it only in the standalone receiver.
 * Recordings go to the audio folder under the app's files directory, and failures show a
 * notification through MainActivity.
 */
package com.zalberix.android.app.mobilevoicechat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zalberix.android.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * The constructor stores each new module in the static instance field, so
 * getMobileVoiceChatModuleInstance returns the one built last.
 */
public class MobileVoiceChatModule extends ReactContextBaseJavaModule {
    private static final String TAG = "[MOBILE_VOICE_CHAT]";
    private ReactApplicationContext reactContext;
    private HeadsetReceiver appReceiver = null;
    /**
     * Receiver for chat mode: it stops recording on unplug and never starts it.
     */
    private HeadsetChatReceiver appReceiverInChat = null;
    private AudioManager audioManager;
    /**
     * recorderAudio backs the named startVox recording; recorder backs the voxFree recording whose
     * amplitude the sound thread samples.
     */
    private MediaRecorder recorderAudio, recorder;
    /**
     * One event name carries every message; the map keys micReady, startAlready and stopRecord
     * tell them apart.
     */
    private static final String MOBILE_VOICE_CHAT_EVENT = "MOBILE_VOICE_CHAT_EVENT";
    private static MobileVoiceChatModule instance;
    /**
     * True from a successful startVoxFree until the next stopVoxFree; stopVoxFree does nothing
     * while it is false.
     */
    private boolean checkRecord = false;
    private Application mApp;

    /**
     * checkMicReady holds the latest detection result and oldMicReady the one before it, so the
     * sound thread can emit only on a change.
     */
    private boolean checkMicReady, oldMicReady;
    /**
     * Read by the sound thread on every pass; listener sets it, and false makes the running loop
     * exit.
     */
    private volatile boolean loopThread;
    /**
     * Detection state that checkMicrophoneIsOn keeps across samples; headset events reset it to
     * false.
     */
    private boolean ready = false;
    /**
     * Only the thread equal to this reference keeps looping, so replacing it retires the older
     * thread.
     */
    private volatile SoundLevelThread soundThread;
    /**
     * The four level fields hold the last four amplitude samples, oldest in veryOlderSoundLevel;
     * checkOldReady counts samples since ready last turned true.
     */
    private double oldSoundLevel = 0, olderSoundLevel = 0, veryOldSoundLevel = 0, veryOlderSoundLevel = 0, avgSoundLevel = 0, checkOldReady = 0;
    private MainActivity mainActivity;
    /**
     * Title and body of the notification shown on recording failures.
     */
    private static final String tilePush = "Audio broadcast";
    private static final String messagePush = "Sorry something went wrong please try again.";

    /**
     * Both receivers are built once here and reused on every register and unregister call.
     */
    public MobileVoiceChatModule(ReactApplicationContext reactContext, Application mApp) {
        super(reactContext);
        this.reactContext = reactContext;
        instance = this;
        this.mApp = mApp;
        appReceiver = new HeadsetReceiver();
        appReceiverInChat = new HeadsetChatReceiver();
    }

    @Override
    public String getName() {
        return "MobileVoiceChat";
    }

    @ReactMethod
    public void startHeadsetPlug() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            reactContext.registerReceiver(appReceiver, filter);
        } else {
            reactContext.registerReceiver(appReceiver, filter);
        }
    }

    @ReactMethod
    public void startHeadsetPlugInChat() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            reactContext.registerReceiver(appReceiverInChat, filter);
        } else {
            reactContext.registerReceiver(appReceiverInChat, filter);
        }
    }

    /**
     * Stops any voxFree recording first, then unregisters; unregistering a receiver that is not
     * registered throws IllegalArgumentException, which is caught, so a repeated call only prints
     * the trace.
     */
    @ReactMethod
    public void stopHeadsetPlug() {
        // stopVoxFree checks checkRecord itself, so this guard only skips the call before the
        // first startVoxFree.
        if (recorder != null) {
            stopVoxFree();
        }
        try {
            if (appReceiver != null) {
                reactContext.unregisterReceiver(appReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopHeadsetPlugInChat() {
        if (recorder != null) {
            stopVoxFree();
        }
        try {
            if (appReceiverInChat != null) {
                reactContext.unregisterReceiver(appReceiverInChat);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Standalone mode: state 0 (unplugged) stops recording, state 1 (plugged) restarts it with a
     * new recorder; a missing state (-1) or any other value is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // ready is cleared so detection starts again from "not speaking" when
                        // recording resumes.
                        if (getRecorder(MobileVoiceChatModule.this) != null) {
                            stopVoxFree();
                            setReady(MobileVoiceChatModule.this, false);
                        }
                        break;
                    case 1:
                        if (getRecorder(MobileVoiceChatModule.this) != null) {
                            stopVoxFree();
                            setReady(MobileVoiceChatModule.this, false);
                        }
                        // Runs even when nothing was recording, so plugging in alone starts
                        // voice-activated recording.
                        startVoxFree();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Chat mode: unplugging stops recording as in the standalone receiver, but plugging in does
     * nothing.
     */
    private class HeadsetChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        if (getRecorder(MobileVoiceChatModule.this) != null) {
                            stopVoxFree();
                            setReady(MobileVoiceChatModule.this, false);
                        }
                        break;
                    case 1:
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Polls about five times a second while loopThread is true and this is still the current
     * soundThread.
     */
    private class SoundLevelThread extends Thread {
        public void run() {
            while (isLoopThread(MobileVoiceChatModule.this) && soundThread == this) {
                try {
                    // Checked again inside the try, so a thread replaced between passes returns
                    // without sampling.
                    if (!isLoopThread(MobileVoiceChatModule.this) || soundThread != this) return;
                    // The previous result is saved before probing, so a transition such as false
                    // to true sends "true" once and steady results send nothing.
                    setOldMicReady(MobileVoiceChatModule.this,isMicReady(MobileVoiceChatModule.this));
                    setCheckMicReady(MobileVoiceChatModule.this,probeMicrophone(MobileVoiceChatModule.this));
                    if (isMicReady(MobileVoiceChatModule.this) != isOldMicReady(MobileVoiceChatModule.this)) {
                        WritableMap resultPush = Arguments.createMap();
                        resultPush.putString("micReady", String.valueOf(isMicReady(MobileVoiceChatModule.this)));
                        sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                    }
                    if (String.valueOf(isMicReady(MobileVoiceChatModule.this)).equals("true")) {
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(200);
                    }
                } catch (IllegalStateException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * mkdirs returns false when the folder already exists and the result is ignored, so repeated
     * calls leave the folder as is.
     */
    @ReactMethod
    public void createFolderAudio() {
        try {
            // The folder is under the app's files directory, and startVox and startVoxFree write
            // into it.
            String dirPath = reactContext.getFilesDir() + "/audio";
            File projDir = new File(dirPath);
            projDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records to files/audio/<nameAudio>.m4a; without RECORD_AUDIO it only requests the permission
     * (request code 123) and records nothing, so the caller must call again after the grant.
     */
    @ReactMethod
    public void startVox(String nameAudio) {
        if ((ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                android.Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(),
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 123);
        } else {
            try {
                // Speakerphone off and microphone unmuted, the same audio setup startVoxFree uses.
                audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMicrophoneMute(false);
                // MediaRecorder needs this order: source, output format, encoder and its settings,
                // output file, then prepare and start; a setter called out of order throws
                // IllegalStateException.
                recorderAudio = new MediaRecorder();
                recorderAudio.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                recorderAudio.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorderAudio.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // AAC at 128 kbps, two channels, 44.1 kHz.
                recorderAudio.setAudioEncodingBitRate(128000);
                recorderAudio.setAudioChannels(2);
                recorderAudio.setAudioSamplingRate(44100);
                recorderAudio.setOnErrorListener(null);
                recorderAudio.setOnInfoListener(null);
                recorderAudio.setPreviewDisplay(null);
                // This method does not create the audio folder, so createFolderAudio or
                // startVoxFree must have run first or prepare fails into the catch below.
                String path = reactContext.getFilesDir() + "/audio/" + nameAudio + ".m4a";
                recorderAudio.setOutputFile(path);
                recorderAudio.prepare();
                recorderAudio.start();
            } catch (IllegalStateException e) {
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
                Log.getStackTraceString(e);
            } catch (RuntimeException e) {
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
                Log.getStackTraceString(e);
            } catch (Exception e) {
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
                Log.getStackTraceString(e);
            }
        }
    }

    /**
     * Stops and releases the named recording; on any failure it emits stopRecord "failed" and
     * shows the notification.
     */
    @ReactMethod
    public void stopVox() {
        if (recorderAudio != null) {
            try {
                recorderAudio.setOnErrorListener(null);
                recorderAudio.setOnInfoListener(null);
                recorderAudio.setPreviewDisplay(null);
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when it is called right after start.
                recorderAudio.stop();
                recorderAudio.release();
            } catch (IllegalStateException e) {
                Log.getStackTraceString(e);
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("stopRecord", "failed");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
            } catch (RuntimeException e) {
                Log.getStackTraceString(e);
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("stopRecord", "failed");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
            } catch (Exception e) {
                Log.getStackTraceString(e);
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("stopRecord", "failed");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
            }
        }
    }

    /**
     * Records into files/audio/voxFree.m4a, replacing the previous take, then starts the sound
     * thread and emits startAlready "true".
     */
    @ReactMethod
    public void startVoxFree() {
        if ((ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                android.Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getCurrentActivity(),
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 123);
        } else {
            try {
                // Creates the folder first so prepare can open the output file.
                createFolderAudio();
                audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMicrophoneMute(false);
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(128000);
                recorder.setAudioChannels(2);
                recorder.setAudioSamplingRate(44100);
                String path = reactContext.getFilesDir() + "/audio/" + "voxFree" + ".m4a";
                recorder.setOutputFile(path);
                recorder.prepare();
                recorder.start();
                // Set only after start succeeds, so stopVoxFree never stops a recorder that failed
                // to start.
                checkRecord = true;
                // Replaces any earlier polling thread with one that samples this recorder's
                // amplitude.
                listener(true);
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("startAlready", "true");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
            } catch (IOException | RuntimeException e) {
                if (recorder != null) {
                    recorder.release();
                }
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the sound thread before the recorder, then emits startAlready "false".
     */
    @ReactMethod
    public void stopVoxFree() {
        if (checkRecord) {
            try {
                // Clears loopThread and joins the old thread so no amplitude read overlaps the
                // stop; the fresh thread it starts exits at once because loopThread is false.
                listener(false);
                recorder.stop();
                recorder.reset();
                recorder.release();
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("startAlready", "false");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                checkRecord = false;
            } catch (RuntimeException e) {
                Log.getStackTraceString(e);
                recorder.release();
                checkRecord = false;
                WritableMap resultPush = Arguments.createMap();
                resultPush.putString("stopRecord", "failed");
                sendEventWithName(MOBILE_VOICE_CHAT_EVENT, resultPush);
                pushMobileVoiceNotificationLocal(tilePush, messagePush);
            }
        }
    }

    @ReactMethod
    public void startRecordVoiceService() {
        if (reactContext != null) {
            reactContext.startService(new Intent(reactContext, VoiceRecordService.class));
        }
    }

    @ReactMethod
    public void stopRecordVoiceService() {
        if (reactContext != null) {
            reactContext.stopService(new Intent(reactContext, VoiceRecordService.class));
        }
    }

    /**
     * Resolves with an int number of milliseconds; a rejection carries code "-1" and the exception
     * message.
     */
    @ReactMethod
    public void getDurationAudio(String urlAudio, Promise promise) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(urlAudio);
            // The duration is in milliseconds; missing metadata makes parseInt throw, and the
            // catch then skips the release and rejects the promise.
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            promise.resolve(duration);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1", e.getMessage());
        }
    }

    /**
     * Starts the media player held by MainActivity; requireNonNull throws NullPointerException
     * when none is set.
     */
    @ReactMethod
    public void playBeepSound() {
        MediaPlayer player = MainActivity.Companion.getMediaPlayer();
        Objects.requireNonNull(player).start();
    }

    /**
     * Returns the peak since the previous call, from 0 to 32767, or 0 before voxFree was first
     * started; each call resets the peak, so any other caller takes samples away from the sound
     * thread.
     */
    public double getAmplitude() {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * Sets loopThread and replaces soundThread before interrupting and joining the old thread, so
     * the old loop sees it is no longer current and exits; the new thread starts only after the
     * old one has finished.
     */
    public void listener(Boolean state) {
        SoundLevelThread previous = soundThread;
        loopThread = state;
        soundThread = new SoundLevelThread();
        if (previous != null) {
            previous.interrupt();
            try {
                previous.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt flag set; the new thread still starts.
                Thread.currentThread().interrupt();
            }
        }
        soundThread.start();
    }

    /**
     * One detection step per sample. While not ready, a sample above 24000 turns ready on, but
     * only when all four history slots and the average are positive. While ready, the average
     * stays fixed, and ready turns off once checkOldReady exceeds 1, the sample is below the
     * average, and the oldest sample is above 18000 or below the average.
     */
    private boolean checkMicrophoneIsOn() {
        try {
            double amplitude = getAmplitude();
            if (String.valueOf(ready).equals("false")) {
                // Five values divided by 3, so the average tends upward: history 9000 each with
                // average 3000 gives (36000 + 3000) / 3 = 13000.
                avgSoundLevel = (veryOlderSoundLevel + veryOldSoundLevel + olderSoundLevel + oldSoundLevel + avgSoundLevel) / 3;
            }
            // A sample that just turned the mic off is not checked for turning it on again
            if (String.valueOf(ready).equals("true") && checkOldReady > 1
                    && amplitude < avgSoundLevel && (veryOlderSoundLevel > 18000 || veryOlderSoundLevel < avgSoundLevel)) {
                // Continuing that example: 25000 turns ready on; the next 5000 is skipped because
                // checkOldReady is 1; the one after, 5000, is below 13000 with oldest sample 9000
                // below 13000, so ready turns off.
                ready = false;
            } else if (String.valueOf(ready).equals("false")) {
                if (amplitude > 24000) {
                    if (veryOlderSoundLevel > 0 && veryOldSoundLevel > 0 && olderSoundLevel > 0 && oldSoundLevel > 0 && avgSoundLevel > 0) {
                        ready = true;
                        checkOldReady = 0;
                    }
                }
            }
            // Counts this sample, then shifts the history: the oldest value drops out and the
            // current one becomes oldSoundLevel.
            checkOldReady++;
            veryOlderSoundLevel = veryOldSoundLevel;
            veryOldSoundLevel = olderSoundLevel;
            olderSoundLevel = oldSoundLevel;
            oldSoundLevel = amplitude;
        } catch (Exception e) {
            // Any exception while sampling reports not ready and skips the history shift.
            ready = false;
        }
        return ready;
    }

    public static MobileVoiceChatModule getMobileVoiceChatModuleInstance() {
        return instance;
    }

    /**
     * Static accessors through which the inner classes read and write the given module's detection
     * state.
     */
    static boolean isMicReady(MobileVoiceChatModule module) {
        return module.checkMicReady;
    }

    static boolean isLoopThread(MobileVoiceChatModule module) {
        return module.loopThread;
    }

    static boolean isOldMicReady(MobileVoiceChatModule module) {
        return module.oldMicReady;
    }

    static MediaRecorder getRecorder(MobileVoiceChatModule module) {
        return module.recorder;
    }

    static void setCheckMicReady(MobileVoiceChatModule module, boolean checkMicReady) {
        module.checkMicReady = checkMicReady;
    }

    static void setOldMicReady(MobileVoiceChatModule module, boolean oldMicReady) {
        module.oldMicReady = oldMicReady;
    }

    static void setReady(MobileVoiceChatModule module, boolean ready) {
        module.ready = ready;
    }

    /**
     * Each call consumes one amplitude sample and shifts the history.
     */
    static boolean probeMicrophone(MobileVoiceChatModule module) {
        return module.checkMicrophoneIsOn();
    }

    /**
     * An empty name or null map throws; any exception while emitting is swallowed, so the sound
     * thread keeps running.
     */
    public void sendEventWithName(String eventName, WritableMap msgObj) {
        if (TextUtils.isEmpty(eventName) || msgObj == null) {
            throw new IllegalArgumentException("eventName and msgObj can't be null");
        }
        if (reactContext != null) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, msgObj);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Also callable from JavaScript; when MainActivity has no current instance, nothing is shown.
     */
    @ReactMethod
    public void pushMobileVoiceNotificationLocal(String tilePushFrom, String messagePushFrom) {
        mainActivity = MainActivity.Companion.getInstance();
        if (mainActivity != null) {
            mainActivity.showNotification(tilePushFrom, messagePushFrom);
        }
    }
}
