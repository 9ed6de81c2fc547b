package com.zalberix.android.app.mobilevoicechat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started and stopped by startRecordVoiceService and stopRecordVoiceService; while it runs,
 * the app's process is kept for the recording. It offers no binding.
 */
public class VoiceRecordService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
