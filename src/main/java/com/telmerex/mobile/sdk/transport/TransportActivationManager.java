/*
 * Tracks, for each transport (BLE peripheral, BLE central, HCE), whether it is ready and active.
 * For each transport it also keeps a map from credential project key to project id, and that map
 * decides when the controller's hasAccess or checkAccess is called for a project. updateActivation
 * feeds the ready and active flags from activation states. enableAppIdMode and disableAppIdMode
 * set the per-transport app id mode flags and then walk the deployed credentials again, while
 * setEnabled switches between entering deployed credentials into the maps and removing them. The
 * maps and the busy flag are shared under mapLock, and controller access calls are serialized
 * under readerLock.
 */
package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.types.ActivationState;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialFilter;

import java.util.HashMap;
import java.util.List;

/**
 * TransportActivationManager is used to control the activation status of each transport
 */

public class TransportActivationManager {

    private SdkController reader;

    /**
     * Master switch: when true, deployed credentials are entered into the project maps; when
     * false, they are removed.
     */
    private boolean enabled;
    /**
     * Set by acquireBusy and cleared by releaseBusy around the walks over the project maps; both
     * do so under mapLock.
     */
    private boolean busy;

    /**
     * Set by ACTIVATED and cleared by DEACTIVATED or any unavailable state in updateActivation;
     * isActive returns it.
     */
    private boolean bleAdvertisingActive;
    private boolean bleScanningActive;
    private boolean hceActive;

    /**
     * True once the transport reports a hardware enabled, activated or deactivated state; isReady
     * returns it.
     */
    private boolean bleAdvertisingReady;
    private boolean bleScanningReady;
    private boolean hceReady;

    /**
     * While false for a transport, updateProjectMap treats every credential as leaving that
     * transport's map.
     */
    private boolean bleAdvertisingAppIdMode;
    private boolean bleScanningAppIdMode;
    private boolean hceAppIdMode;

    /**
     * Maps project key to project id for credentials entered on this transport; several keys may
     * share one id, and an id counts as in use while any key holds it.
     */
    private final HashMap hceProjectMap;
    private final HashMap bleAdvertisingProjectMap;
    private final HashMap bleScanningProjectMap;

    /**
     * Guards the maps, the busy flag and the walks started by setEnabled; Java monitors are
     * reentrant, so the nested synchronized blocks on it in one thread do not block.
     */
    private final Object mapLock;
    /**
     * Serializes the controller's hasAccess and checkAccess calls.
     */
    private final Object readerLock;

    public TransportActivationManager(SdkController reader) {
        this.reader = reader;

        bleAdvertisingActive = false;
        bleScanningActive = false;
        hceActive = false;

        bleAdvertisingReady = false;
        bleScanningReady = false;
        hceReady = false;

        bleAdvertisingAppIdMode = false;
        bleScanningAppIdMode = false;
        hceAppIdMode = false;

        enabled = false;

        hceProjectMap = new HashMap(10);
        bleAdvertisingProjectMap = new HashMap(10);
        bleScanningProjectMap = new HashMap(10);
        mapLock = new Object();
        readerLock = new Object();

        busy = false;
    }

    /**
     * Resets the app id mode flags and empties the maps without calling the controller, so
     * projects entered before are not passed to checkAccess.
     */
    public void clearAll() {
        synchronized (mapLock) {
            bleAdvertisingAppIdMode = false;
            bleScanningAppIdMode = false;
            hceAppIdMode = false;

            bleAdvertisingProjectMap.clear();
            bleScanningProjectMap.clear();
            hceProjectMap.clear();
        }
    }

    /**
     * The controller call comes first, so an InterfaceException leaves the flags unchanged. Only
     * MobileAppIdMode sets a flag; then the deployed credentials are walked again with it, or
     * removed from the maps when the manager is not enabled.
     */
    public void enableAppIdMode(long idProject, IdMode idMode, InterfaceKind interfaceKind) throws InterfaceException {
        enableForTransport(idProject, idMode, interfaceKind);

        if (idMode == IdMode.MobileAppIdMode) {
            if (interfaceKind == InterfaceKind.BLE_PERIPHERAL) {
                bleAdvertisingAppIdMode = true;
            } else if (interfaceKind == InterfaceKind.BLE_CENTRAL) {
                bleScanningAppIdMode = true;
            } else if (interfaceKind == InterfaceKind.HCE) {
                hceAppIdMode = true;
            }
        }

        if (enabled) {
            enableAllDeployed();
        } else {
            enableIfNeeded();
        }
    }

    /**
     * Maps an activation state onto the transport's ready and active flags; HW_ENABLED marks ready
     * but leaves active as it was, and kinds other than the three transports are ignored.
     */
    public void updateActivation(InterfaceKind interfaceKind, ActivationState activationState) {
        if (interfaceKind == InterfaceKind.BLE_PERIPHERAL) {

            switch (activationState) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    bleAdvertisingActive = false;
                    bleAdvertisingReady = false;
                    break;
                case HW_ENABLED:
                    bleAdvertisingReady = true;
                    break;
                case ACTIVATED:
                    bleAdvertisingActive = true;
                    bleAdvertisingReady = true;
                    break;
                case DEACTIVATED:
                    bleAdvertisingActive = false;
                    bleAdvertisingReady = true;
                    break;

            }

        } else if (interfaceKind == InterfaceKind.BLE_CENTRAL) {

            switch (activationState) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    bleScanningActive = false;
                    bleScanningReady = false;
                    break;
                case HW_ENABLED:
                    bleScanningReady = true;
                    break;
                case ACTIVATED:
                    bleScanningActive = true;
                    bleScanningReady = true;
                    break;
                case DEACTIVATED:
                    bleScanningActive = false;
                    bleScanningReady = true;
                    break;
            }

        } else if (interfaceKind == InterfaceKind.HCE) {

            switch (activationState) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    hceActive = false;
                    hceReady = false;
                    break;
                case HW_ENABLED:
                    hceReady = true;
                    break;
                case ACTIVATED:
                    hceActive = true;
                    hceReady = true;
                    break;
                case DEACTIVATED:
                    hceActive = false;
                    hceReady = true;
                    break;
            }
        }
    }

    /**
     * Runs one credential through all three maps with each transport's current app id mode flag,
     * whatever the credential's state.
     */
    public void refreshProjectState(Credential credential) {
        acquireBusy();

        synchronized (mapLock) {
            updateProjectMap(credential, InterfaceKind.BLE_PERIPHERAL, bleAdvertisingAppIdMode);
            updateProjectMap(credential, InterfaceKind.BLE_CENTRAL, bleScanningAppIdMode);
            updateProjectMap(credential, InterfaceKind.HCE, hceAppIdMode);
        }

        releaseBusy();
    }

    /**
     * A repeated value returns at once; true enters every deployed credential, and false goes
     * through enableIfNeeded and removes them.
     */
    public void setEnabled(boolean enable) {
        synchronized (mapLock) {
            if (enable == enabled) {
                return;
            }

            enabled = enable;

            if (enable) {
                enableAllDeployed();
            } else {
                enableIfNeeded();
            }
        }
    }

    /**
     * Kinds other than the three transports give false; no InterfaceException is thrown here.
     */
    public boolean isActive(InterfaceKind interfaceKind) throws InterfaceException {
        switch (interfaceKind) {
            case BLE_PERIPHERAL:
                return bleAdvertisingActive;
            case BLE_CENTRAL:
                return bleScanningActive;
            case HCE:
                return hceActive;
            default:
                return false;
        }
    }

    public boolean isReady(InterfaceKind interfaceKind) throws InterfaceException {
        switch (interfaceKind) {
            case BLE_PERIPHERAL:
                return bleAdvertisingReady;
            case BLE_CENTRAL:
                return bleScanningReady;
            case HCE:
                return hceReady;
            default:
                return false;
        }
    }

    /**
     * Mirrors enableAppIdMode: checkAccess is called first, then the flag is cleared for
     * MobileAppIdMode, and the new walk drops that transport's entries for credentials no longer
     * in app id mode.
     */
    public void disableAppIdMode(long idProject, IdMode idMode, InterfaceKind interfaceKind) throws InterfaceException {
        disableForTransport(idProject, idMode, interfaceKind);

        if (idMode == IdMode.MobileAppIdMode) {
            if (interfaceKind == InterfaceKind.BLE_PERIPHERAL) {
                bleAdvertisingAppIdMode = false;
            } else if (interfaceKind == InterfaceKind.BLE_CENTRAL) {
                bleScanningAppIdMode = false;
            } else if (interfaceKind == InterfaceKind.HCE) {
                hceAppIdMode = false;
            }
        }

        if (enabled) {
            enableAllDeployed();
        } else {
            enableIfNeeded();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The enabled parameter is the transport's app id mode flag, not the manager's switch;
     * together with the credential's own support it decides whether the credential joins or leaves
     * the map.
     */
    private void updateProjectMap(Credential credential, InterfaceKind interfaceKind, boolean enabled) {

        final HashMap map;
        final boolean mapAppIdMode = credential.supportsAppIdMode() && enabled;

        synchronized (mapLock) {
            if (interfaceKind == InterfaceKind.BLE_PERIPHERAL) {
                map = bleAdvertisingProjectMap;
            } else if (interfaceKind == InterfaceKind.BLE_CENTRAL) {
                map = bleScanningProjectMap;
            } else if (interfaceKind == InterfaceKind.HCE) {
                map = hceProjectMap;
            } else {
                return;
            }

            if (map == null) {
                return;
            }

            // Leaving: the entry is removed, and checkAccess runs only when no other key still
            // maps to the same project id. Example: keys A and B both map to 7; removing A leaves
            // B, so nothing is called; removing B then empties the map and calls checkAccess for
            // 7.
            if (!mapAppIdMode) {
                if (!map.containsKey(credential.getProjectKey())) {
                    return;
                }

                try {
                    final String fileProject = credential.getProjectKey();

                    if (fileProject == null) {
                        return;
                    }

                    // The raw map returns Object, which is cast and unboxed to long; any exception
                    // on this path is swallowed by the outer catch.
                    final long idProject = (long) map.get(fileProject);

                    map.remove(credential.getProjectKey());

                    // the transport stays enabled while another file still uses this project
                    if (map.containsValue(idProject)) {
                        return;
                    }

                    try {
                        disableForTransport(credential.getProjectId(), IdMode.ProjectIdMode, interfaceKind);
                    } catch (InterfaceException ignored) {
                    }

                } catch (Exception ignored) {
                }
            } else if (map.containsValue(credential.getProjectId())) {
                // Another key already holds this project id, so the project only gains a key and
                // hasAccess is not called again.
                map.put(credential.getProjectKey(), credential.getProjectId());
            } else if (map.get(credential.getProjectKey()) == null) {
                // The entry goes in before hasAccess and is taken out again if the call throws, so
                // a failed project stays out of the map.
                try {
                    map.put(credential.getProjectKey(), credential.getProjectId());
                    enableForTransport(credential.getProjectId(), IdMode.ProjectIdMode, interfaceKind);
                } catch (InterfaceException pex) {
                    map.remove(credential.getProjectKey());
                }
            }
        }
    }

    /**
     * Reaches disableAllDeployed only while the manager is not enabled.
     */
    private void enableIfNeeded() {
        if (enabled) {
            return;
        }

        disableAllDeployed();
    }

    /**
     * Calls the controller's hasAccess under readerLock and rewraps a request failure as
     * InterfaceException; the shown callers ignore the boolean result.
     */
    private boolean enableForTransport(long idProject, IdMode idMode, InterfaceKind interfaceKind) throws InterfaceException {
        synchronized (readerLock) {
            try {
                return reader.hasAccess(idProject, idMode, interfaceKind);
            } catch (SdkRequestException ex) {
                throw new InterfaceException(ex.getError());
            }
        }
    }

    /**
     * Does nothing unless enabled; otherwise enters every deployed credential into the maps with
     * the current app id mode flags. Credentials in other states are skipped, and any exception
     * from listing or mapping ends the walk silently.
     */
    private void enableAllDeployed() {
        acquireBusy();

        synchronized (mapLock) {
            if (!enabled) {
                return;
            }

            try {
                final List<Credential> files = reader.listCredentialsPage();

                for (Credential file : files) {
                    if (file.getState() != CredentialFilter.deployed) {
                        continue;
                    }

                    updateProjectMap(file, InterfaceKind.BLE_PERIPHERAL, bleAdvertisingAppIdMode);
                    updateProjectMap(file, InterfaceKind.BLE_CENTRAL, bleScanningAppIdMode);
                    updateProjectMap(file, InterfaceKind.HCE, hceAppIdMode);
                }
            } catch (Exception ignored) {
            }
        }

        releaseBusy();
    }

    /**
     * Same as enableForTransport, but calls checkAccess.
     */
    private boolean disableForTransport(long idProject, IdMode idMode, InterfaceKind interfaceKind) throws InterfaceException {
        synchronized (readerLock) {
            try {
                return reader.checkAccess(idProject, idMode, interfaceKind);
            } catch (SdkRequestException ex) {
                throw new InterfaceException(ex.getError());
            }
        }
    }

    private void releaseBusy() {
        synchronized (mapLock) {
            busy = false;
        }
    }

    /**
     * Passes false as the flag for every transport, so each deployed credential leaves all three
     * maps; only listing failures are caught here, because updateProjectMap swallows its own.
     */
    private void disableAllDeployed() {
        acquireBusy();

        synchronized (mapLock) {
            if (enabled) {
                return;
            }

            try {
                final List<Credential> files = reader.listCredentialsPage();

                for (Credential file : files) {
                    if (file.getState() != CredentialFilter.deployed) {
                        continue;
                    }

                    updateProjectMap(file, InterfaceKind.BLE_PERIPHERAL, false);
                    updateProjectMap(file, InterfaceKind.BLE_CENTRAL, false);
                    updateProjectMap(file, InterfaceKind.HCE, false);
                }
            } catch (SdkRequestException ignored) {
            }
        }
        releaseBusy();
    }

    /**
     * If the flag is still set after the wait, it is left as it is and the caller proceeds without
     * claiming it; otherwise the flag is claimed.
     */
    private void acquireBusy() {
        synchronized (mapLock) {
            int loopCount = 0;

            // wait at most ten rounds of 10 ms for the busy flag
            while (busy && loopCount < 10) {
                try {
                    Thread.sleep(10);
                    loopCount++;
                } catch (InterruptedException ignored) {
                }
            }

            if (busy) {
                return;
            }

            busy = true;
        }
    }
}
