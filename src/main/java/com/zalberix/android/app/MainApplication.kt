/*
 * Acts as the Android application object: it starts React Native, registers the app's native
 * packages, and gives native code access to the Smooch and mobile keys SDKs. onCreate stores the
 * running instance in the companion. The companion helpers reach the Application context only
 * through that stored reference, so they work only after onCreate has run. initMobileKeys fills
 * the shared mobileKeysApi, which the MobileKeysApiFactory overrides then read; calling those
 * overrides before it has run throws.
 */
package com.zalberix.android.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.anantara.android.app.R
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.zalberix.android.app.adyenpayment.AdyenPaymentPackage
import com.zalberix.android.app.mobilekeys.MobileKeyPackage
import com.zalberix.android.app.mobilekeys.MobileKeysApiFactory
import com.zalberix.android.app.mobilevoicechat.MobileVoiceChatPackage
import com.zalberix.android.app.openkey.OpenKeyModule
import com.zalberix.android.app.openkey.OpenKeyPackage
import com.zalberix.android.app.opensettings.OpenSettingsPackage
import com.zalberix.android.app.playintegrity.PlayIntegrityPackage
import io.smooch.core.InitializationStatus
import io.smooch.core.LoginResult
import io.smooch.core.Settings
import io.smooch.core.Smooch
import org.pgsqlite.SQLitePluginPackage

class MainApplication : Application(), ReactApplication, MobileKeysApiFactory, OpenKeyModule.MethodInvoker
{
	companion object
	{
		// Set in onCreate and never cleared, so it is null before onCreate, and the casts and !!
		// in the helpers below would then throw.
		private var instance : MainApplication? = null

		private val TAG = MainApplication::class.java.simpleName
        fun getApplication(): MainApplication? {
            return instance
        }

		/* Smooch SDK related. */
		var smoochAppId: String? = null

		// Shared by the companion helpers and the instance overrides; it stays null until
		// initMobileKeys has run.
		private var mobileKeysApi: MobileKeysApi? = null

		// Stores the app id, tears down any earlier Smooch session, then re-initialises and logs
		// in, so it can be called again with new credentials. Both SDK callbacks only inspect
		// their result, so a failed init or login is not reported to the caller.
		fun initSmooch(smoochUserId: String?, smoochAppId: String?, smoochUserJwt: String?) {
			MainApplication.smoochAppId = smoochAppId

			Smooch.destroy()

			Log.d(TAG, "initSmooch: appId: $smoochAppId")
			val settings = Settings(smoochAppId)
			Smooch.init(
				getApplication() as Application, settings
			) { response ->
				val status = response.data
				if (status == InitializationStatus.SUCCESS) {
					// Init of Smooch is successful!
				}
			}

			// An empty id is only logged; the login below still runs with it.
			if (TextUtils.isEmpty(smoochUserId)) {
				Log.d(TAG, "initSmooch: no user id");
			}
			Log.d(TAG, "initSmooch: with userId: $smoochUserId");

			// Login to smooch with smoochUserId
			Smooch.login(smoochUserId, smoochUserJwt) { response ->
				val loginStatus = response.data
				if (loginStatus == LoginResult.SUCCESS) {
					// Login of Smooch with smoochUserId is successful!
				}
			}
		}

		/* MobileKeys SDK related. */
		fun initMobileKeys() {
			// Both the trigger and the application id are taken from the stored instance, so
			// onCreate must have run first.
			val tapOpeningTrigger = TapOpeningTrigger(getApplication() as Context)
			val scanConfiguration: ScanConfiguration = ScanConfiguration.Builder(
				arrayOf(tapOpeningTrigger),
				arrayOf(1)
			)
				.setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
				.setRssiSensitivity(RssiSensitivity.HIGH)
				.setBluetoothModeIfSupported(BluetoothMode.DUAL)
				.build()

			val apiConfiguration: ApiConfiguration = ApiConfiguration.Builder()
				.setApplicationId(getApplication()!!.getString(R.string.assa_abloy_app_id))
				.setApplicationDescription("For Lodgeway app")
				.setNfcParameters(
					NfcConfiguration.Builder()
						.unsafe_setAttemptNfcWithScreenOff(false)
						.build()
				)
				.build()

			mobileKeysApi = MobileKeysApi.getInstance()
			mobileKeysApi!!.initialize(getApplication(), apiConfiguration, scanConfiguration)

			// A failed initialisation surfaces here as an IllegalStateException rather than on the
			// first use of the keys.
			if (!mobileKeysApi!!.isInitialized()) {
				throw IllegalStateException()
			}

			MobileKeysApi.getInstance().getReaderConnectionController().enableHce()
		}

		// Check whether app is running in the foreground
		fun isAppInForeground(context: Context): Boolean {
			// getMyMemoryState fills the passed object for this process; only FOREGROUND and
			// VISIBLE importance count as foreground, and every other level returns false.
			val appProcessInfo = ActivityManager.RunningAppProcessInfo()
			ActivityManager.getMyMemoryState(appProcessInfo)

			val appProcessImportance = appProcessInfo.importance
			if ((appProcessImportance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcessImportance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
				return true
			}

			val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

			return false
		}
	}

	// Runs with developer support off, the old architecture and Hermes, and loads the JS entry
	// module named index.
	override val reactNativeHost: ReactNativeHost =
		object : DefaultReactNativeHost(this) {
			override fun getUseDeveloperSupport(): Boolean {
				return false
			}

			// Starts from the autolinked packages and appends the manual ones. The OpenKey and
			// voice chat packages get this Application itself, and MobileKeyPackage gets the
			// stored instance.
			override fun getPackages(): List<ReactPackage> {
                val packages = PackageList(this).packages
                // Packages that cannot be autolinked yet are added manually here
                packages.add(
                    ZalberixReactPackage()
                )
                packages.add(
                    OpenSettingsPackage()
                )
                packages.add(OpenKeyPackage(MainApplication.getApplication(), this@MainApplication))
                packages.add(MobileKeyPackage(MainApplication.getApplication()))
                packages.add(
                    SQLitePluginPackage()
                )
                packages.add(AdyenPaymentPackage())
                packages.add(PlayIntegrityPackage())
                packages.add(MobileVoiceChatPackage(this@MainApplication))
                return packages
            }

			override fun getJSMainModuleName(): String {
				return "index"
			}

			override val isNewArchEnabled: Boolean = false

			override val isHermesEnabled: Boolean = true
		}

	override val reactHost: ReactHost
		get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

	// These overrides read mobileKeysApi with !!, so they throw NullPointerException until
	// initMobileKeys has run.
	override fun getMobileKeys(): MobileKeys
	{
		return mobileKeysApi!!.mobileKeys
	}

	override fun getReaderConnectionController(): ReaderConnectionController
	{
		return mobileKeysApi!!.getReaderConnectionController()
	}

	override fun getScanConfiguration() : ScanConfiguration
	{
		// Reads the scan configuration back from the reader connection controller instead of
		// keeping its own copy.
		return getReaderConnectionController().getScanConfiguration()
	}

	override fun onCreate() {
		super.onCreate()
        // Set first so that getApplication and the companion helpers have a context from here on.
        instance = this
		// Turbo modules are switched off to match isNewArchEnabled = false in the host above.
		ReactFeatureFlags.useTurboModules = false
		SoLoader.init(this,  /* native exopackage */false)
		// initMobileKeys() is not called here: MobileKeysApi.initialize stops at MobileKeyStore's
		// constructor (Class.forName of a hidden class name), which would end the start (README).
	}
}
