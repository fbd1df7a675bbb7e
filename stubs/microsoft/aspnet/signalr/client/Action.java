// Stand-in for the SignalR java client's Action (the client is not served anywhere).
package microsoft.aspnet.signalr.client;

public interface Action<E> {

    void run(E obj) throws Exception;
}
