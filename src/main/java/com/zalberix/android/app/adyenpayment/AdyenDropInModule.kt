/*
 * Exposes Adyen Drop-in payments to React Native. startPayment builds the checkout configuration
 * from the JS arguments and launches Drop-in from the current activity, and outcomes return to JS
 * as AdyenDropInListener events. The module and the nested service each record their latest
 * instance in a companion field, which is how the service finds the module to emit through. A
 * submitted payment makes the service emit didSubmit with the component JSON, while any exception
 * in startPayment emits didError.
 */
package com.zalberix.android.app.adyenpayment

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adyen.checkout.card.CardConfiguration
import com.adyen.checkout.components.ActionComponentData
import com.adyen.checkout.components.k
import com.adyen.checkout.components.model.PaymentMethodsApiResponse
import com.adyen.checkout.components.model.payments.Amount
import com.adyen.checkout.core.api.Environment
import com.adyen.checkout.dropin.DropInConfiguration
import com.adyen.checkout.dropin.e
import com.adyen.checkout.dropin.service.b
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zalberix.android.app.JsonConverter
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject

class AdyenDropInModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    ActivityEventListener {

    companion object {
        fun getModule(): AdyenDropInModule? {
            return getInstance()
        }

        fun getInstance(): AdyenDropInModule? {
            return INSTANCE
        }

        /**
         * Overwritten by each new module, so getModule and getInstance both return the most
         * recently constructed one.
         */
        private var INSTANCE: AdyenDropInModule? = null

        /**
         * Read only once, in init; it stays null when no service had been constructed before this
         * module.
         */
        private var dropInService: AdyenDropInService? = null

        private const val TAG = "AdyenDropInModule"

        /**
         * Passed to finishActivity in closeDropIn, which closes only an activity started for
         * result with this same code.
         */
        const val DROP_IN_REQUEST_CODE = 529
    }

    init {
        INSTANCE = this

        dropInService = AdyenDropInService.getService()
    }

    @ReactMethod
    fun closeDropIn() {
        // Does nothing without a current activity, and any exception is only printed, so JS gets
        // no error back.
        try {
            var activity = currentActivity;
            if(activity != null) {
                activity!!.finishActivity(DROP_IN_REQUEST_CODE)
            }

        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

    /**
     * JS looks the module up by this name, which equals TAG.
     */
    override fun getName(): String {
        return TAG
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult - $activity, $requestCode, $resultCode, $data");
    }

    override fun onNewIntent(intent: Intent?) {
        TODO("Not yet implemented")
    }

    fun sendEventWithName(eventName: String?, msgObj: WritableMap?) {
        // Throws IllegalArgumentException for a null or empty name or a null map, while errors
        // from the emit itself are ignored.
        if (TextUtils.isEmpty(eventName) || msgObj == null) {
            throw IllegalArgumentException("eventName and msgObj can't be null")
        }
        if (reactApplicationContext != null) {
            if (eventName != null) {
                try {
                    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(eventName, msgObj)
                } catch (e: java.lang.Exception) {
                }
            }
        }
    }

    @ReactMethod
    fun startPayment(
        env: String? = "sandbox",
        clientKey: String,
        countryCode: String = "de",
        paymentMethodsJson: ReadableMap?,
        currencyCode: String? = "EUR",
        amountMinorUnits: Int?,
        shopperLocale: String = "de-DE"
    ) {
        try {
            // A null or blank env gives Environment.b, and "test" in any letter case also gives
            // Environment.b. Any other value, including the default "sandbox", gives
            // Environment.c.
            var environment = when {
                (env != null && env.trim { it <= ' ' }.isNotEmpty()) -> if (env.equals("test", ignoreCase = true)) Environment.b else Environment.c
                else -> Environment.b
            }

            val amountModel = Amount()
            amountModel.currency = (currencyCode)
            // A null amount throws here and ends in the didError event from the catch below.
            amountModel.value = (amountMinorUnits!!)
            // Builds the locale from the language part of shopperLocale plus countryCode, for
            // example "de-DE" and "de" give Locale("de", "de").
            val shopperLocale = Locale(shopperLocale.split("-", "_")[0], countryCode)

            val cardConfiguration =
                CardConfiguration.b(reactApplicationContext, clientKey)
                    .x(shopperLocale)
                    .y(false)
                    .w(false)
                    .v(environment)
                    .b()


            val dropInConfigurationBuilder = DropInConfiguration.a(
                reactApplicationContext,
                AdyenDropInService::class.java,
                clientKey
            )
                .s(amountModel)
                .t(environment)
                .i(cardConfiguration)
                .u(shopperLocale)
            val dropInConfiguration = dropInConfigurationBuilder.b()


            // The JS map becomes a JSONObject and is then parsed by the SDK serializer, so
            // malformed payment methods fail here and also reach the catch.
            val paymentMethodsJsonObject = JsonConverter().toJsonObject(paymentMethodsJson)
            val paymentMethodsResponse : PaymentMethodsApiResponse = PaymentMethodsApiResponse.SERIALIZER.deserialize(paymentMethodsJsonObject)

            // The intent points back at the current activity's own class. A null current activity
            // throws on the !! and ends in didError before e.b is reached.
            val intent = Intent(currentActivity, currentActivity!!::class.java)

            currentActivity?.let {
                e.b(
                    it,
                    paymentMethodsResponse,
                    dropInConfiguration,
                    intent
                )
            }
        } catch (err: java.lang.Exception) {
            err.printStackTrace()

            // Every exception above is reported the same way: only status didError, with no
            // message.
            val eventData: WritableMap = Arguments.createMap()
            eventData.putString("status", "didError")
            sendEventWithName("AdyenDropInListener", eventData)
        }
    }

    /**
     * Subclass of the SDK's b. Each construction records itself in the companion, so the static
     * lookups find the latest service.
     */
    class AdyenDropInService : b() {
        companion object {
            fun getService(): AdyenDropInService? {
                return getInstance()
            }

            fun getInstance(): AdyenDropInService? {
                return instance
            }

            private var instance: AdyenDropInService? = null

            private val TAG = "AdyenDropInService"

            private val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()
        }

        init {
            instance = this
        }

        override fun m(actionComponentData: ActionComponentData, actionComponentJson: JSONObject) {
        }

        /**
         * First forwards the submitted payment to JS when a module exists, as status didSubmit
         * with the JSON under dataPayment. It then passes the same JSON through
         * com.adyen.checkout.core.model.b.f and com.adyen.checkout.dropin.service.e.a and hands
         * the result to p on the latest recorded service.
         */
        override fun n(paymentComponentState: k, paymentComponentJson: JSONObject) {
            val module = AdyenDropInModule.getModule()
            if (module != null) {
                val eventData: WritableMap = Arguments.createMap()
                val paramsPayment = JsonConverter().toWritableMap(paymentComponentJson)
                eventData.putString("status","didSubmit")
                eventData.putMap("dataPayment", paramsPayment)

                val params = eventData.toString()

                module.sendEventWithName("AdyenDropInListener", eventData)
            }

            val service = instance

            if (service != null) {
                val callResult = com.adyen.checkout.dropin.service.e.a(
                    com.adyen.checkout.core.model.b.f(paymentComponentJson)
                )
                service.p(callResult)
            }
        }
    }
}
