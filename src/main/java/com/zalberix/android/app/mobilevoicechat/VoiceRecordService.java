package com.zalberix.android.app.mobilevoicechat;

import android.app.Service;

/**
 * Service started and stopped by startRecordVoiceService and stopRecordVoiceService; the class is
 * abstract.
 */
public abstract class VoiceRecordService extends Service {
}
