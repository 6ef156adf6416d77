package app.network;

/**
 * Receives the reply of a ServerPostTask / ServerGetTask on the main thread.
 */
public interface ResponseCallback {
    void onResponse(String response);
}
