// Stand-in for the SignalR java client's HubProxy (the client is not served anywhere): keeps the
// handlers that on() registers and hands each hub call of the connection to those registered
// for its event (names compared ignoring case), with the argument as text.
package microsoft.aspnet.signalr.client.hubs;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HubProxy {

    private final List<Suscripcion<?>> suscripciones = new CopyOnWriteArrayList<>();

    HubProxy() {
    }

    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> p1) {
        suscripciones.add(new Suscripcion<>(eventName, handler, p1));
    }

    void entregar(String evento, String argumento) {
        for (Suscripcion<?> suscripcion : suscripciones) {
            if (suscripcion.evento.equalsIgnoreCase(evento)) {
                try {
                    suscripcion.entregar(argumento);
                } catch (RuntimeException e) {
                    Log.w("SignalR", "handler of " + evento + " failed", e);
                }
            }
        }
    }

    private static class Suscripcion<E> {
        final String evento;
        final SubscriptionHandler1<E> handler;
        final Class<E> tipo;

        Suscripcion(String evento, SubscriptionHandler1<E> handler, Class<E> tipo) {
            this.evento = evento;
            this.handler = handler;
            this.tipo = tipo;
        }

        void entregar(String argumento) {
            // Casts the raw text, so any type but String throws ClassCastException here, whereas
            // the SignalR client parses the JSON argument into that type.
            handler.run(tipo.cast(argumento));
        }
    }
}
