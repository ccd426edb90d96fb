/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as
 * bytes, turning each I/O failure into one of the library's connect, send, receive or abort
 * exceptions. Every public get and post variant appends its data to the URL and hands the result
 * to getHttpData or postHttpData. Both obtain the connection from getHttpURLConnection, call the
 * base class's progress hooks, and finish in getResponseData. The httpUrlConn field is the one
 * piece of shared state: the request methods set it, abortConnection may disconnect it from
 * another call, and each request's finally block clears it so the next request builds a fresh
 * connection.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ConnectTimeoutException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpUrlConnection的基类，用于以各种形式提交数据（不包含文件上传）到服务器
 */
public class CustomHttpUrlConnection extends HttpConnection {

    /**
     * Log tag shared by every log call here, including NullHostNameVerifier.
     */
    private static final String TAG = "com.zenranor.jatools";
    /**
     * The connection of the request in flight, so that abortConnection can reach it. The request's
     * own finally block, or abortConnection, resets it to null.
     */
    private HttpURLConnection httpUrlConn = null;

    /**
     * Form encoding is the default content type, read back by postHttpData for its Content-Type
     * header; setContentType can replace it before a request.
     */
    public CustomHttpUrlConnection(Context context, int sendType) {
        super(context, sendType);
        setContentType("application/x-www-form-urlencoded");
    }

    /**
     * The pairs reach the server inside the URL: whatever makeHttpGetData builds is appended
     * directly to URL, with no separator added here.
     */
    @Override
    public byte[] post(String URL, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        return postHttpData(URL + HttpDataUtil.makeHttpGetData(sendDataPairs));
    }

    @Override
    public byte[] get(String URL, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        return getHttpData(URL + HttpDataUtil.makeHttpGetData(sendDataPairs));
    }

    /**
     * The bytes are decoded as UTF-8 and appended to the URL as text; an
     * UnsupportedEncodingException is reported as ConnectFailException.
     */
    @Override
    public byte[] post(String URL, byte[] data) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        try {
            return postHttpData(URL + new String(data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ConnectFailException("不支持的编码格式");
        }
    }

    /**
     * Same UTF-8 decoding as the byte post variant, ending in getHttpData instead.
     */
    @Override
    public byte[] get(String URL, byte[] data) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        try {
            return getHttpData(URL + new String(data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ConnectFailException("不支持的编码格式");
        }
    }

    /**
     * The string is appended as is, so any escaping must already be done by the caller.
     */
    @Override
    public byte[] post(String URL, String data) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        return postHttpData(URL + data);
    }

    @Override
    public byte[] get(String URL, String data) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        return getHttpData(URL + data);
    }

    // SSL连接
    private HttpURLConnection getHttpURLConnection(String urlStr) throws ConnectFailException, ConnectTimeoutException {
        // A connection still held in the field is reused without looking at urlStr, so a field
        // left set would send the request to the old address.
        if (httpUrlConn != null) {
            return httpUrlConn;
        } else {
            try {
                URL url = new URL(urlStr);
                // A key store switches on client-certificate mode: the same store, loaded with
                // getPassword(), supplies both the key managers (the client's own certificate) and
                // the trust managers (which server certificates are accepted).
                if (getKeyStoreStream() != null) {
                    httpUrlConn = (HttpsURLConnection) url.openConnection();
                    // This is a JVM-wide system property, so it turns on SSL debug output for
                    // every connection in the process, not just this one.
                    System.setProperty("javax.net.debug", "ssl,handshake");
                    SSLContext context = null;
                    KeyStore tks = null;
                    try {
                        context = SSLContext.getInstance(getClientAgreement());
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(getClientTrustManager());
                        KeyManagerFactory keyManager = KeyManagerFactory.getInstance(getClientKeyManager());
                        tks = KeyStore.getInstance(getKeyStoreType());
                        tks.load(getKeyStoreStream(), getPassword());
                        keyManager.init(tks, getPassword());
                        tmf.init(tks);
                        // A null SecureRandom lets SSLContext use its default source of
                        // randomness.
                        context.init(keyManager.getKeyManagers(), tmf.getTrustManagers(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while building the context, such as a wrong password or an
                        // unknown algorithm name, ends the request as ConnectFailException before
                        // anything is sent.
                        throw new ConnectFailException("SSL证书获取失败");
                    }

                    // The host name verifier comes from getHostnameVerifier, which subclasses can
                    // override; only this key-store branch applies it.
                    SSLSocketFactory factory = context.getSocketFactory();

                    ((HttpsURLConnection) httpUrlConn).setSSLSocketFactory(factory);
                    ((HttpsURLConnection) httpUrlConn).setHostnameVerifier(getHostnameVerifier());
                } else {
                    try {
                        // Compared through toUpperCase, so "https" and "HTTPS" both match.
                        if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                            // 使用系统默认的证书及主机名校验
                            httpUrlConn = (HttpsURLConnection) url.openConnection();
                        } else {
                            httpUrlConn = (HttpURLConnection) url.openConnection();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ConnectFailException("服务器连接失败");
                    }
                }

                // Timeouts and the identity encoding are applied on both branches; identity asks
                // the server not to compress the body, so the bytes read are the bytes sent.
                httpUrlConn.setConnectTimeout(getConnectTimeout());
                httpUrlConn.setReadTimeout(getReceiveTimeout());
                httpUrlConn.setRequestProperty("Accept-Encoding", "identity");
                return httpUrlConn;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // This clause must stay ahead of the IOException one because MalformedURLException
                // is a subclass of IOException; the reverse order would not compile.
                throw new ConnectFailException("错误的URL地址");
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure while opening is reported as a connect timeout, whatever
                // its real cause.
                throw new ConnectTimeoutException("服务器连接超时");
            }
        }
    }

    /**
     * Logs the host being checked and then defers to the platform's default verifier, so it
     * accepts exactly the hosts the default would.
     */
    public class NullHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "Verifying certificate for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * No request method is set, so HttpURLConnection's default of GET applies, and no explicit
     * connect() is made because getResponseCode inside getResponseData opens the connection
     * itself.
     */
    private byte[] getHttpData(String urlStr)
            throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        // 连接服务器
        connectingServer();
        InputStream is = null;

        try {
            // Built only to validate urlStr, so a bad address fails as ConnectFailException before
            // sendingData is called.
            URL url = new URL(urlStr);
            // 请求
            if (!sendingData(new Progress()))
                checkAbortedOnConnecting();
            // 接收
            httpUrlConn = getHttpURLConnection(urlStr);
            httpUrlConn.setRequestProperty("Accept-Encoding", "identity");

            // The shared field is passed in, so abortConnection can disconnect the same object
            // while getResponseData waits on it.
            return getResponseData(urlStr, httpUrlConn, is);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ConnectFailException("URL地址格式非法");
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            }
            // Disconnecting and clearing the field makes getHttpURLConnection build a new
            // connection for the next request; if abortConnection already cleared it, nothing is
            // done.
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
                httpUrlConn = null;
            }
        }

    }

    /**
     * Runs a POST in three stages, each with its own exception mapping: configure and connect,
     * send, then read the response through getResponseData. A RuntimeException from any stage
     * becomes ReceiveTimeoutException.
     */
    private byte[] postHttpData(String urlStr)
            throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        // 连接服务器
        connectingServer();
        DataOutputStream dos = null;
        InputStream is = null;

        try {
            try {
                Log.w(TAG, "HttpUrl post server utl=" + urlStr);
                // As in getHttpData, built only so a malformed address fails here.
                URL url = new URL(urlStr);

                // 设置
                httpUrlConn = getHttpURLConnection(urlStr);
                // Output must be enabled before getOutputStream is called, and all these setters
                // must run before connect(), since HttpURLConnection rejects such changes once
                // connected.
                httpUrlConn.setDoOutput(true);
                httpUrlConn.setDoInput(true);
                httpUrlConn.setRequestMethod("POST");
                httpUrlConn.setUseCaches(false);
                httpUrlConn.setInstanceFollowRedirects(true);
                httpUrlConn.setRequestProperty("Content-Type", getContentType());
                httpUrlConn.setRequestProperty("Accept-Encoding", "identity");
                httpUrlConn.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw new ConnectFailException("URL地址格式非法");
            } catch (ProtocolException e) {
                // ProtocolException, raised when setRequestMethod rejects the method, is caught
                // ahead of its superclass IOException.
                e.printStackTrace();
                throw new ConnectFailException("通讯协议异常");
            } catch (IOException e) {
                e.printStackTrace();
                // The abort check runs before the timeout is thrown, since abortConnection's
                // disconnect is one way this IOException can arise.
                checkAbortedOnConnecting();
                throw new ConnectTimeoutException("服务器连接超时");
            }
            // 请求
            try {
                // When sendingData returns false, checkAbortedOnConnecting decides whether to
                // stop; if it returns, sending goes on.
                if (!sendingData(new Progress()))
                    checkAbortedOnConnecting();
                // Opening and closing the output stream completes the request body; nothing is
                // written to it, as the data already travels in the URL.
                dos = new DataOutputStream(httpUrlConn.getOutputStream());
                dos.flush();
                dos.close();
                // Cleared so the finally block does not close the stream a second time.
                dos = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new SendTimeoutException("数据发送超时");
            }
            // 接收
            recvingData(new Progress());
            // The response code is read only now, after the body is sent, and failures from here
            // on surface through getResponseData's own exceptions.
            return getResponseData(urlStr, httpUrlConn, is);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ReceiveTimeoutException("数据接收超时");
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                    dos = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // As in getHttpData, the field is cleared for the next request; the null check covers
            // an abortConnection that got there first.
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
                httpUrlConn = null;
            }
        }
    }

    /**
     * 返回数据
     *
     * @param url               请求地址
     * @param httpURLConnection 连接
     * @param is                输入流
     */
    protected byte[] getResponseData(String url,
                                     HttpURLConnection httpURLConnection, InputStream is)
            throws FileIOException, ConnectTimeoutException,
            ConnectFailException, ReceiveTimeoutException,
            ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException {
        // 服务器响应码
        int rc = -1;
        try {
            rc = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // The abort check runs first so that a read broken by abortConnection can be reported
            // by the base class rather than as a receive failure.
            checkAbortedOnConnecting();
            throw new ReceiveTimeoutException("数据接收失败");
        }
        // Only HTTP 200 yields a body. Any other code, including 201 or 204, throws the exception
        // that CommuErrorCode.getErrorMessage gives for it. Subclasses override this method to
        // write the body to a file instead.
        if (rc == HttpURLConnection.HTTP_OK) {
            // 服务器响应成功
            // 请求服务器返回数据
            try {
                is = httpURLConnection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ReceiveTimeoutException("数据接收超时");
            }
            // Reading the body is left to getResponseDataFromInputStream in the base class.
            return getResponseDataFromInputStream(is);
        } else {
            // 获取错误信息
            CommuErrorCode.getErrorMessage(rc);
        }
        // Reached only if getErrorMessage returns instead of throwing, in which case the caller
        // gets null.
        return null;
    }

    /**
     * 设置URL请求的HostnameVerifier实例 ,默认验证规则为：使用系统默认的主机名校验
     */
    public HostnameVerifier getHostnameVerifier() {
        // Used only by the key-store branch of getHttpURLConnection; override it to change how
        // host names are checked there.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Override
    public boolean abortConnection() throws ConnectAbortException {
        // Acts only while the request is abortable, as in SocketConnection and CustomHttpClient;
        // it disconnects the request in flight.
        if (isConnectionAbortable()) {
            // The flag is set before disconnecting, so it already reads true when the request's
            // pending I/O fails and reaches checkAbortedOnConnecting.
            setConnectionAborted(true);
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
                httpUrlConn = null;
            }
            // Returns true even when no connection is held yet, as the flag alone marks the abort.
            return true;
        }
        return false;
    }
}
