package net.obvalor.standin;

import android.os.Binder;
import android.os.ResultReceiver;
import android.telecom.CallEndpoint;

import com.android.internal.telecom.ICallControl;
import com.android.internal.telecom.ICallEventCallback;
import com.android.internal.telecom.ITelecomService;

import java.lang.reflect.Proxy;

/**
 * Stand-in for Android's telecom service (the host's part, which Robolectric lacks): it adds calls,
 * answers every call control request with success, and reports an endpoint change as the system
 * would. A run registers {@link #SERVICE} as the "telecom" binder service.
 */
public final class TelecomService {
  /** False: the service is not there, as on a device without telecom. */
  public static volatile boolean present = true;
  /** The added call's callback and id, through which a run pushes telecom's own events. */
  public static volatile ICallEventCallback callback;
  public static volatile String callId;
  private static final Binder BINDER = new Binder();
  public static final ITelecomService SERVICE = proxy(ITelecomService.class, (name, args) -> {
    if (!name.equals("addCall")) return;
    if (!present) throw new IllegalStateException("Telecom service is not present");
    callback = (ICallEventCallback) args[1];
    callId = (String) args[2];
    callback.onAddCallControl(callId, 0, proxy(ICallControl.class, (request, values) -> {
      if (request.equals("requestCallEndpointChange")) callback.onCallEndpointChanged(callId, (CallEndpoint) values[0]);
      for (var value : values) if (value instanceof ResultReceiver receiver) receiver.send(0, null);
    }), null);
  });

  private interface Answer { void on(String method, Object[] args) throws Exception; }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Answer answer) {
    return (T) Proxy.newProxyInstance(TelecomService.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
      if (method.getName().equals("asBinder")) return BINDER;
      answer.on(method.getName(), args == null ? new Object[0] : args);
      return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
    });
  }
}
