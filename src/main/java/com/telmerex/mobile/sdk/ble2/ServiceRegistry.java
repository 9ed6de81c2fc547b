/*
 * Keeps a lock-guarded list of BleService objects and moves them through ServiceState values,
 * handing them to the ServiceConnector for GATT registration and reporting outcomes to BleCore. A
 * service registered with isNew false is parked as PreEnabled_No_BLE until resume finds the
 * connector ready, and disableEnabled sends Enabled services back to that parked state. Services
 * sharing a UUID but differing in interface type can both be registered; the active flag keeps a
 * second one from reaching the connector, and removal leaves the GATT service until the last of
 * them is gone.
 */
package com.telmerex.mobile.sdk.ble2;

import com.telmerex.mobile.sdk.callback.BleCore;
import com.telmerex.mobile.sdk.connection.ServiceConnector;
import com.telmerex.mobile.sdk.blemodel.ServiceState;
import com.telmerex.mobile.sdk.lib.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *
 * Class for managing BleService objects and their registration
 * at the GATT layer.
 *
 */
public class ServiceRegistry {
    
    public ServiceRegistry(BleCore bleCore, ServiceConnector serviceConnector) {
        core = bleCore;
        this.serviceConnector = serviceConnector;
        services = new ArrayList<>(10);
    }
    
    public void resume() {

        // When the connector is not ready nothing changes, so parked services wait for a later
        // call.
        if (serviceConnector.isReady() == false) return;

        synchronized(lock) {
            for (BleService service : services) {
                if (service.getState() == ServiceState.PreEnabled_No_BLE) {
                    service.setState(ServiceState.PreEnabled);
                    
                    // Another service with this UUID is already active at the GATT layer, so
                    // success is reported without adding it again.
                    if (hasActiveService(service.getUuid())) {
                        core.onServiceEnabled(service.getUuid(), true);
                    } else {
                        service.setActive(true);
                        if (serviceConnector.addService(service) == false) {
                            // Only a refused add is reported here; a true result triggers no
                            // callback in this method.
                            core.onServiceEnabled(service.getUuid(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only for a new service that was not yet registered; a duplicate, meaning the
     * same UUID and interface type, returns false in both branches.
     */
    public boolean setPreEnabled(BleService service, boolean isNew) {
        
        if (isNew) {
            if (register(service) == false) return false;

            service.setState(ServiceState.PreEnabled);
            
            if (hasActiveService(service.getUuid())) {
                core.onServiceEnabled(service.getUuid(), true);
            } else {
                service.setActive(true);
                if (serviceConnector.addService(service) == false) {
                    core.onServiceEnabled(service.getUuid(), false);
                }
            }

            return true;
        }

        if (register(service) == false) return false;

        // Left for resume() to enable.
        service.setState(ServiceState.PreEnabled_No_BLE);

        // A parked service also returns false, so the result cannot tell it from a rejected
        // duplicate.
        return false;
    }
          
    public boolean isEnabledFor(BleDevice deviceType) {
        synchronized (lock) {
            for (BleService service : services) {
                if (service.getState() == ServiceState.Enabled) {
                    if (service.getInterfaceType() == deviceType) return true;
                }
            }
        }

        return false;
    }

    public BleService getService(UUID uuid) {
        return find(uuid);
    }

    public void clear() {
        synchronized (lock) {
            // Iterates over a copy because removeService removes from services, which would
            // otherwise throw ConcurrentModificationException; the nested synchronized blocks work
            // because Java monitors are reentrant.
            List<BleService> localServices = new ArrayList<>(10);
            localServices.addAll(services);

            for (BleService service : localServices) {
                removeService(service);
            }
        }
    }

    public void disableEnabled() {

        synchronized (lock) {
            for (BleService service : services) {
                if (service.getState() == ServiceState.Enabled) {

                    // Stays true when no active service holds the UUID, so the disable is reported
                    // as successful without calling the connector.
                    boolean kill = true;

                    if (hasActiveService(service.getUuid()) == true) {
                        kill = serviceConnector.removeService(service);
                        service.setActive(false);
                    }

                    // Parking the service here lets resume enable it again later.
                    service.setState(ServiceState.PreEnabled_No_BLE);
                    core.onServiceDisabled(service, kill);
                }
            }
        }
    }       

    public boolean removeService(BleService service) {

        BleService registeredService = find(service);
        if (registeredService == null) return false;
        unregister(registeredService);

        boolean removed = true;

        // Another registered service with the same UUID means the GATT service is still in use, so
        // the connector is skipped and removed stays true.
        BleService sameUuidService = findService(registeredService.getUuid());

        if (sameUuidService == null) {
            try {
                removed = serviceConnector.removeService(registeredService);
            } catch (Exception ex) {
                removed =false;
            }
        }

        service.setState(ServiceState.Disabled);
        core.onServiceDisabled(registeredService, removed);

        return removed;
    }
    
    /**
     * Returns the first registered service with this UUID, or null.
     */
    private BleService findService(UUID uuid) { 
        synchronized (lock) {
            for (BleService candidate : services) {
                if (candidate.getUuid().equals(uuid)) {
                    return candidate;
                }
            }
        }
        
        return null;
    }
    
    private boolean register(BleService bleService) {
        synchronized (lock) {
            // Duplicates by equals, meaning the same UUID and interface type, are not added.
            if (contains(bleService) == false) {
                services.add(bleService);
                return true;
            }
        }
        
        return false;
    }
    
    private BleService find(BleService bleService) {
        synchronized (lock) {
            for (BleService service : services) {
                if (service.equals(bleService)) {
                    return service;
                }
            }
        }
        
        return null;
    }   
     
    private BleService find(UUID serviceUuid) {
        synchronized (lock) {
            for (BleService service : services) {
                if (service.getUuid().equals(serviceUuid)) {
                    return service;
                }
            }
        }
        
        return null;
    }    
    
    private boolean contains(BleService bleService) {
        synchronized (lock) {
            return services.contains(bleService);
        }
    }
    
    /**
     * Takes no lock itself; resume and disableEnabled call it inside their synchronized blocks.
     */
    private boolean hasActiveService(UUID uuid) {
        for (BleService service : services) {
            if (service.getUuid().equals(uuid)) {
                if (service.isActive()) return true;
            }
        }
        
        return false;
    }
    
    private void unregister(BleService service) {
        synchronized (lock) {
            services.remove(service);
        }
    }
    
    private final Object lock = new Object();
    private final BleCore core;
    private final ServiceConnector serviceConnector;
    private final List<BleService> services;
}
