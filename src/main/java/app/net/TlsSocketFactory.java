/*
 * Builds one TLS context from the given key store and its own trust manager, then wraps that
 * context's socket factory. Every socket it creates passes through enableTls before the caller
 * gets it. The cipher-suite queries go to the same delegate unchanged, so this factory differs
 * from the context's own only in the protocol list its sockets enable.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The process-wide HTTPS socket factory (AppUtils.initSslSocketFactory). The key store supplies
 * the client key material (AppUtils passes an empty one). The server's chain is accepted here:
 * the self-service server is commonly reached with its own certificate, and the app checks the
 * chain itself (CertificatePinner: public-key pin, FORCE_TLS_VALIDATION) after connecting. Every
 * TLS version the platform supports is enabled on each socket.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null password means the key store's entries are read without one. With the empty store
        // from AppUtils, the factory holds no client keys, so no client certificate can be
        // offered.
        keyManagerFactory.init(keyStore, null);
        TrustManager acceptingTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null third argument makes the context use the platform's default SecureRandom. This
        // context is created once and shared by every socket the factory returns.
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{acceptingTrustManager}, null);
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Replaces the socket's enabled protocol list with its supported list; a socket that is not an
     * SSLSocket is returned untouched. This runs before any handshake, because an SSLSocket starts
     * its handshake only on first I/O or startHandshake.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket).getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set here as well, so a later connect offers
        // the full list.
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected plain socket; autoClose decides whether closing the
        // TLS socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
