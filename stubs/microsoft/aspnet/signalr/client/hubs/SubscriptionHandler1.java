// Stand-in for the SignalR java client's SubscriptionHandler1 (the client is not served anywhere).
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E1> {

    void run(E1 p1);
}
