package com.telmerex.mobile.sdk.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;

import com.telmerex.mobile.sdk.services.nfc.hce.ApduService;
import com.telmerex.mobile.sdk.services.nfc.hce.HceService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NFC as the plugin meets it under Robolectric: a phone with NFC on and card emulation, whose
 * card-emulation service keeps the AIDs registered per component; the SDK's HceService is bound
 * when the SDK binds it; and a reader in the field that talks to ApduService the way Android's NFC
 * service does (command APDUs and the end of the link by Messenger). It keeps the answers in hex.
 */
class PlayedNfcReader {
    final List<String> answers = new ArrayList<>();
    final Map<ComponentName, List<String>> aids = new HashMap<>();
    private final Messenger apduService;
    // the NFC service's end: it reads each answer as it is sent, as a messenger in another process does
    private final Messenger replies = new Messenger(new IMessenger.Stub() {
        // A Stub Messenger handles send() on the caller's thread, so each answer is recorded
        // before the ApduService's send() returns.
        @Override
        public void send(Message message) {
            // ApduService puts the answer under the key "data", as the command went out.
            answers.add(PlayedReader.hex(message.getData().getByteArray("data")));
        }
    });

    PlayedNfcReader(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The proxy stands in for the system card-emulation service; CardEmulation calls go to
        // cardEmulation().
        Object cardEmulation = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INfcCardEmulation.class},
                (proxy, method, args) -> cardEmulation(method, args));
        // The static field is replaced through reflection, so its name must match NfcAdapter's.
        Field service = NfcAdapter.class.getDeclaredField("sCardEmulationService");
        service.setAccessible(true);
        service.set(null, cardEmulation);
        HceService hce = Robolectric.setupService(HceService.class);
        // Binding HceService returns this service's binder instead of starting a real bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HceService.class), hce.onBind(null));
        ApduService apdu = Robolectric.setupService(ApduService.class);
        // Binding with the HostApduService interface intent gives the messenger binder the NFC
        // service would talk to.
        apduService = new Messenger(apdu.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
    }

    private Object cardEmulation(Method method, Object[] args) {
        switch (method.getName()) {
            case "registerAidGroupForService":
                // args[1] is the component and args[2] the AID group; a new registration replaces
                // the component's earlier AIDs.
                aids.put((ComponentName) args[1], new ArrayList<>(((AidGroup) args[2]).getAids()));
                return true;
            case "getAidGroupForService":
                List<String> registered = aids.get(args[1]);
                return registered == null ? null : new AidGroup(registered, (String) args[2]);
            case "removeAidGroupForService":
                return aids.remove(args[1]) != null;
            default:
                // Any other method returns false or null, so a method with another primitive
                // return type would throw on the null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }

    void send(byte[] apdu) throws Exception {
        Message message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        message.setData(data);
        // ApduService answers to replyTo, so answers only ever reach replies.
        message.replyTo = replies;
        apduService.send(message);
    }

    void leave() throws Exception {
        // Link loss, passed as arg1, is how the NFC service reports that the reader left the
        // field.
        apduService.send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0));
    }
}
