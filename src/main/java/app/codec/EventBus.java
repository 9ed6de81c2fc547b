/*
 * Delivers events posted from any thread to receivers registered for the event's exact runtime
 * class, and runs every onEvent call on the main looper. post only checks that the class has a
 * receiver set, then wraps the event in a Message. The Handler later calls dispatchMessage, which
 * looks the set up again under the map lock. register and unregister edit the same static map, and
 * getInstance hands out one shared bus.
 */
package app.codec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {

  private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);
  private static final Object LOCK = new Object();
  /**
   * Lookups use event.getClass(), so a receiver registered for a supertype never sees subclass
   * events. This map is also the monitor that guards every read and write of it.
   */
  private static final Map<Class<?>, Set<EventReceiver>> receivers = new HashMap<>();

  private static EventBus instance;
  private final Handler handler;

  private EventBus(Context context) {
    // Bound to the main looper, so handleMessage and every receiver callback run on the UI thread
    // whatever thread called post.
    handler = new Handler(context.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // When no receiver is left at dispatch time, for example after all were unregistered
        // between post and delivery, the message falls through to the default Handler behaviour.
        if (!EventBus.dispatchMessage(EventBus.this, (EventMessage) msg.obj))
          super.handleMessage(msg);
      }
    };
  }

  public static boolean dispatchMessage(EventBus eventBus, EventMessage obj) {
    return eventBus.notifyReceivers(obj);
  }

  public static EventBus getInstance(Context context) {
    EventBus eventBus;
    synchronized (LOCK) {
      // The application context is kept so the singleton holds no shorter-lived context; the first
      // caller's context is the one used.
      if (instance == null)
        instance = new EventBus(context.getApplicationContext());
      eventBus = instance;
    }
    return eventBus;
  }

  private static class EventMessage {
    public Object event;
  }

  /**
   * Runs on the main thread and returns true once at least one receiver got the event. It loops
   * over a copy, so an onEvent that registers or unregisters does not alter the set being
   * iterated; the lock is reentrant on the same thread. Receivers run while the lock is held, so
   * other threads' post or register calls wait for them.
   */
  private boolean notifyReceivers(EventMessage obj) {
    boolean sent = false;
    Object event = obj.event;
    Map<Class<?>, Set<EventReceiver>> receiverMap = receivers;
    synchronized (receiverMap) {
      Set<EventReceiver> eventReceivers = receiverMap.get(event.getClass());
      if ((eventReceivers != null) && !eventReceivers.isEmpty()) {
        List<EventReceiver> receiversCopy = new ArrayList<>(eventReceivers);
        for (EventReceiver receiver : receiversCopy) {
          receiver.onEvent(event);
          sent = true;
        }
      }
    }
    return sent;
  }

  public void post(Object event) {
    Map<Class<?>, Set<EventReceiver>> receiverMap = receivers;
    synchronized (receiverMap) {
      Set<EventReceiver> eventReceivers = receiverMap.get(event.getClass());
      // With nothing registered for the class the event is dropped and no message is queued. Empty
      // sets are removed by unregister, so an existing set always has a receiver.
      if (eventReceivers != null) {
        EventMessage msg = new EventMessage();
        msg.event = event;
        android.os.Message message = handler.obtainMessage(0, msg);
        handler.sendMessage(message);
      }
    }
  }

  public void register(EventReceiver receiver, Class<?> eventClass) {
    Map<Class<?>, Set<EventReceiver>> receiverMap = receivers;
    synchronized (receiverMap) {
      Set<EventReceiver> set = receiverMap.get(eventClass);
      if (set == null) {
        set = new HashSet<>();
        receiverMap.put(eventClass, set);
      }
      // A HashSet ignores a second add of an equal receiver, so a single unregister undoes
      // repeated registers.
      set.add(receiver);
    }
  }

  public void unregister(EventReceiver receiver, Class<?> eventClass) {
    Map<Class<?>, Set<EventReceiver>> receiverMap = receivers;
    synchronized (receiverMap) {
      Set<EventReceiver> set = receiverMap.get(eventClass);
      if (set != null) {
        set.remove(receiver);
        if (set.isEmpty()) receiverMap.remove(eventClass);
      }
    }
  }
}
