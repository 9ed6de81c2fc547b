/*
 * Caches the endpoint info and mobile-key list fetched from the base class, and tells registered
 * listeners when a secure-element change alters either one. onSecureElementChange refreshes both
 * caches under the instance lock, compares each with its previous value, builds a bit mask and
 * passes the listener dispatch to the executor. listMobileKeys and getEndpointInfo fill the caches
 * lazily on first read, and a refresh that throws clears its cache so the next read fetches again.
 * The listener set has its own lock, separate from the instance lock. A preference change whose
 * key has a set suffix pushes a value from the host into the cached endpoint info.
 */
package app.codec;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileKeyManager extends KeyManagerBase 
		implements SecureElementListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Logger LOG = LoggerFactory.getLogger(MobileKeyManager.class);
	
	private final Executor executor;
	/**
	 * HashSet, so adding the same listener twice still gives one callback; every access goes
	 * through synchronized(listeners).
	 */
	private final Set<MobileKeysListener> listeners = new HashSet<>();
	/**
	 * Null means not fetched yet or the last refresh failed.
	 */
	private List<MobileKey> mobileKeys;
	
	private EndpointInfo endpointInfo;
	/**
	 * Also passed to super; kept here for the lookup in onSharedPreferenceChanged.
	 */
	private final DeviceInfo2 host;
	
	public MobileKeyManager(
			SeosSecureElement secureElement, 
			ReadinessChecker readinessChecker, 
			ApiConfiguration apiConfiguration,
			Queue<PendingEntry> actions,
			EventSink eventSink,
			DeviceInfo2 host,
			SdkInfo sdkInfo,
			TimeSource timeSource,
			KeyStore store,
			EndpointInfoLoader endpointInfoLoader,
			Executor executor,
			HttpTransport apiClient,
			ReaderActivityHost readerActivityHost) {
		super(
			secureElement, 
			readinessChecker, 
			apiConfiguration, 
			actions,
			eventSink,
			host,
			sdkInfo,
			timeSource,
			store,
			endpointInfoLoader,
			apiClient,
			readerActivityHost
		);
		this.host = host;
		this.executor = executor;
	}

	@Override
	public synchronized void onSecureElementChange() {
		boolean endpointUpdate = false;
		boolean mobileKeysUpdate = false;
		try {
			// Each refresh catches its own exceptions, so a failed endpoint refresh does not stop
			// the key refresh from running.
			endpointUpdate=refreshEndpointInfo();
			mobileKeysUpdate=refreshMobileKeys();
		}
		catch(Exception e) {
		}
		finally {
			// Bit 1: endpoint info changed, bit 2: mobile keys changed
			int updateFlags=0;
			if (endpointUpdate) {
				updateFlags |= 1;
			}
			if (mobileKeysUpdate) {
				updateFlags |= 2;
			}
			// For example, only keys changed gives 2, both changed gives 3, and neither changed
			// dispatches nothing.
			if (updateFlags!=0) {
				scheduleNotify(updateFlags);
			}
		}
	}
	
	@Override
	public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
		if (mobileKeys==null) {
			mobileKeys=super.listMobileKeys();
		}
		return mobileKeys;
	}
	private void scheduleNotify(int updateFlags) {
		executor.execute(() -> dispatchChange(updateFlags));
	}
	
	/**
	 * Returns true when the list differs from the cached one; with no previous cache, equals(null)
	 * is false, so the first successful fetch counts as a change.
	 */
	private boolean refreshMobileKeys() {
		boolean result;
		try {
			List<MobileKey> oldKeys=mobileKeys;
			mobileKeys=super.listMobileKeys();
			result = !mobileKeys.equals(oldKeys);
		}
		catch (Exception e) {
			// A null from super also lands here through the equals call, which reports no change
			// and forces a refetch on the next read.
			mobileKeys=null;
			result=false;
		}
		return result;
	}
	
	private void dispatchChange(int updateFlags) {
		// Holding the set's lock for the whole loop makes add and remove wait until every callback
		// has returned.
		synchronized (listeners) {
			for (MobileKeysListener listener : listeners) {
				listener.onMobileKeysChanged(updateFlags);
			}
		}
	}
	
	@Override
	public void addListener(MobileKeysListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(MobileKeysListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public synchronized EndpointInfo getEndpointInfo() throws MobileKeysException {
		if (endpointInfo==null) {
			endpointInfo=super.getEndpointInfo();
		}
		return endpointInfo;
	}
	
	/**
	 * A null fetch clears the cache but reports no change, unlike a fetch that throws, which gives
	 * the same result by a different path.
	 */
	private boolean refreshEndpointInfo() {
		boolean result = false;
		try {
			EndpointInfo oldEndpointInfo=endpointInfo;
			endpointInfo=super.getEndpointInfo();
			if (endpointInfo!=null) {
				result = !endpointInfo.equals(oldEndpointInfo);
			}
		}
		catch (Exception e) {
			endpointInfo=null;
			result=false;
		}
		return result;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key != null && key.endsWith(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c66), (char) (XorShift128Source.getSeed() ^ 0x1006ed5d), (char) (SeededLongSource.nextInt() ^ 0x10713c46)))) {
			// Acts only when endpoint info is already cached and its SEOS id is not one set value.
			if ((endpointInfo!=null) && 
				(!StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713c86), (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)).equals(endpointInfo.getSeosId()))
				) {
				// Hand the host's lookup result for the SEOS id to the cached endpoint info
				endpointInfo.ШШ042804280428Ш0428(host.getStoredLong(endpointInfo.getSeosId()));
			}
		}
	}
}
