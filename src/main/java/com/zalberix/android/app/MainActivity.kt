package com.zalberix.android.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics

import androidx.core.app.NotificationCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.huawei.hms.rn.availability.R
import com.zalberix.android.app.mobilekeys.MobileKeyModule

import org.devio.rn.splashscreen.SplashScreen

import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : ReactActivity() {


    private var reactDelegate: ReactDelegate? = null

    private var mobileKeyModule: MobileKeyModule? = null

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    private fun restartApp() {
        val mStartActivity =
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)!!
        val intent: Intent = Intent.makeRestartActivityTask(mStartActivity.component)
        applicationContext.startActivity(intent)
        // Terminating the process makes the relaunched task start in a fresh process; nothing
        // after this call runs.
        Runtime.getRuntime().exit(0)
    }


    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String? {
        return "ZALBERIX3"
    }

    /**
     * Returns the instance of the [ReactActivityDelegate]. There the RootView is created and
     * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
     * (Paper).
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return DefaultReactActivityDelegate(
                this,
                mainComponentName,
                // If you opted-in for the New Architecture, we enable the Fabric Renderer.
                DefaultNewArchitectureEntryPoint.fabricEnabled
        )
    }



    /**
     * Checks the screen's aspect ratio against the limit for its orientation.
     * @return True if the ratio of the longer to the shorter side does not exceed the limit.
     */
    fun isNarrowScreen(): Boolean {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        val diagonalInches = sqrt(
            (width / displayMetrics.xdpi.toDouble()).pow(2.0) +
                    (height / displayMetrics.ydpi.toDouble()).pow(2.0)
        )

        val aspectRatio: Double
        val maxRatio: Double
        // Landscape allows up to 1.76 and portrait up to 1.6. For example, 1080x1920 in portrait
        // gives 1920/1080 = 1.78, which is over 1.6, so the method returns false.
        if (width > height) {
            aspectRatio = width.toDouble() / height
            maxRatio = 1.76
        } else {
            aspectRatio = height.toDouble() / width
            maxRatio = 1.6
        }
        // A square screen gives a ratio of 1.0 and always passes.
        return aspectRatio <= maxRatio
    }

    /**
     * Displays a notification with the specified title and message.
     * @param title The title of the notification.
     * @param message The message content of the notification.
     */
    fun showNotification(title: String?, message: String?) {

        // Generate a unique ID for the notification
        val notificationId = nextNotificationId(baseContext)
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder = NotificationCompat.Builder(this, "default") // Replace the channel id with your constant if needed
        notificationBuilder!!.setContentTitle(title)
        notificationBuilder!!.setContentText(message)
        notificationBuilder!!.setSmallIcon(R.drawable.ic_launcher)
        notificationBuilder!!.setAutoCancel(true);
        // The channel is built on every call, and the builder is bound to the same "10001" id, so
        // the notification posts to this channel.
        val notificationChannel = NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH)
        notificationBuilder!!.setChannelId("10001")
        // Registering a channel id that already exists does not create a second channel.
        notificationManager!!.createNotificationChannel(notificationChannel)
        val notification = notificationBuilder!!.build()
        // Each call takes a new id from nextNotificationId, so earlier notifications stay visible
        // instead of being replaced.
        notificationManager!!.notify(notificationId, notification)
    }

    /**
     * Called when the activity is created.
     * Initializes the activity's UI and performs setup tasks.
     * @param savedInstanceState A Bundle containing the saved instance state of the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(com.miviza.sdk.R.style.AppTheme) // Set the app's theme
        setContentView(com.anantara.android.app.R.layout.launch_screen) // Set the content view to the launch screen layout
        SplashScreen.show(this) // Display the splash screen

        // The theme and launch layout are set before super.onCreate, so they are in place while
        // React Native starts.
        super.onCreate(savedInstanceState) // Call the superclass implementation

        // Initialize the ReactDelegate
        val reactNativeHost = getReactNativeHost();
        val reactInstanceManager = reactNativeHost.getReactInstanceManager();
        reactDelegate = ReactDelegate(
            this,
            reactNativeHost,
            getMainComponentName(),
            /* launchOptions= */ null, DefaultNewArchitectureEntryPoint.fabricEnabled
        )
        // The app is loaded here only if the activity delegate has not already started it.
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactDelegate?.loadApp() // Load the React Native app
        }


        // Only screens whose ratio exceeds the limit are locked to portrait; the rest keep their
        // default orientation.
        if (!isNarrowScreen()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // Handle the intent that started the activity
        // The launch intent goes through the same path as later intents, so notification data it
        // carries is saved at startup.
        onNewIntent(intent)

        // Set the instance of this activity and the media player
        instance = this
        // The player lives in the companion object, so it is shared through getMediaPlayer and
        // replaced on each onCreate.
        mediaPlayer = MediaPlayer.create(this, com.anantara.android.app.R.raw.beep_sound)

        // Configure RTL layout handling
        I18nUtil.getInstance().a(this, true)
    }

    override fun onDestroy() {
        // Destruction that is neither a finish nor a configuration change relaunches the app,
        // after super.onDestroy has run.
        super.onDestroy()
        if (!isFinishing && !isChangingConfigurations) {
            restartApp()
        }
    }

    /**
     * This method is called when a new intent is received, telling the activity to handle the intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reactDelegate?.onNewIntent(intent)
        setIntent(intent)

        /* -----------------------SAVING DATA FROM NOTIFICATION INTENT*/
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = sharedPreferences.edit()

        if( intent.extras != null && intent.extras!!.containsKey("NOTIFICATION_DATA")) {
            editor.putString("NOTIFICATION_DATA", intent.extras?.getString("NOTIFICATION_DATA"))
        } else {
            // Storing null when the intent has no notification data clears any value left by an
            // earlier intent.
            editor.putString("NOTIFICATION_DATA", null);
        }
        editor.apply()
    }

    override fun onPause() {
        // The module is fetched again on each pause and resume, and scanning is toggled only once
        // mobile keys are initialized.
        mobileKeyModule = MobileKeyModule.getMobileKeyModuleInstance()
        if (mobileKeyModule?.isMobileKeysInitialized() == true) {
            mobileKeyModule?.stopScanningBlu()
        }
        super.onPause()
    }

    override fun onResume() {
        mobileKeyModule = MobileKeyModule.getMobileKeyModuleInstance()
        if (mobileKeyModule?.isMobileKeysInitialized() == true) {
            mobileKeyModule?.startScanningBlu()
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }


    override fun onStop() {
        super.onStop()
    }

    companion object {
        /**
         * This is set in onCreate and is null before the first activity is created.
         */
        var instance: MainActivity? = null
            private set
        private var mediaPlayer: MediaPlayer? = null

        fun getMediaPlayer(): MediaPlayer? {
            return mediaPlayer
        }

        /**
         * Retrieves the next notification ID from the shared preferences.
         * @param context The application context.
         * @return The next notification ID.
         */
        fun nextNotificationId(context: Context): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Get the next notification ID for the next notification
            val lastId = preferences.getInt("PUSH_PREFERENCE_LAST_NOTIF_ID", 0)
            // The first id handed out is 1, because a missing preference reads as 0.
            var newId = lastId + 1

            // Allow the notification ID to loop back to zero if necessary
            if (newId == Int.MAX_VALUE) {
                newId = 0
            }

            // Store this new notification ID in the preferences
            val editor = preferences.edit()
            editor.putInt("PUSH_PREFERENCE_LAST_NOTIF_ID", newId)
            // apply writes asynchronously, and the new value is returned without waiting for the
            // write to finish.
            editor.apply()
            return newId
        }
    }
}
