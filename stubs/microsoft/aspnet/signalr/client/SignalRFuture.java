// Stand-in for the SignalR java client's SignalRFuture (the client is not served anywhere): runs
// the done() actions when the result is set, or at once when it already is. A future that never
// gets its result never runs them.
package microsoft.aspnet.signalr.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignalRFuture<V> {

    private final List<Action<V>> acciones = new ArrayList<>();
    private boolean completado;
    private V resultado;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!completado) {
                acciones.add(action);
                return this;
            }
        }
        ejecutar(action, resultado);
        return this;
    }

    public void setResult(V result) {
        List<Action<V>> pendientes;
        synchronized (this) {
            if (completado) {
                return;
            }
            completado = true;
            resultado = result;
            pendientes = new ArrayList<>(acciones);
            acciones.clear();
        }
        for (Action<V> accion : pendientes) {
            ejecutar(accion, result);
        }
    }

    private void ejecutar(Action<V> accion, V valor) {
        try {
            accion.run(valor);
        } catch (Exception e) {
            // A failing done action is only logged here, and this stub has no onError() or get(),
            // both of which the client's SignalRFuture offers.
            Log.w("SignalR", "done action failed", e);
        }
    }
}
