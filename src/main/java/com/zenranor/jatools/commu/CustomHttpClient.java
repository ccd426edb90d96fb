/*
 * Sends HTTP GET and POST requests through Apache HttpClient for the HttpConnection base class,
 * turning each overload's payload into either a URL suffix or a request entity. Every overload
 * funnels into httpGet or httpPost. These report progress through base-class callbacks, execute on
 * a lazily built client that all calls share, and pass the response to getResponseData. For https
 * the client trusts either a key store supplied by the base class or the platform's default trust
 * store. The current request is kept in a field so abortConnection can cancel it while execute
 * blocks, and library exceptions are mapped to the project's own exception types.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 *HTTP通讯实现
 */
public class CustomHttpClient extends HttpConnection {
	private static final String TAG = "com.zenranor.jatools";
	protected final static String CHARSET = HTTP.UTF_8;
	/**
	 * Built once by getClient and reused by every later request; shutdownHttpClient closes its
	 * connection manager.
	 */
	private HttpClient httpClient;
	/**
	 * Latest request of each kind, kept so abortConnection can abort it, which then clears the
	 * field.
	 */
	private HttpPost httpPostRequest;
	private HttpGet httpGetRequest;
	
	/**
	 * Constructor
	 * @param sendType 传输方式（0：GET，1：POST）
	 */
	public CustomHttpClient(Context context, int sendType) {
		super(context, sendType);	
		// Default header for every POST: httpPost copies getContentType() onto the request
		// whichever post overload built the entity.
		setContentType("application/x-www-form-urlencoded; charset=utf-8");
	}
	
	@Override
	public byte[] post(String URL, List<Pair<String, String>> sendDataPairs) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		
		try {
			// Form pairs are URL-encoded as UTF-8 into the body; an encoding failure surfaces as
			// ConnectFailException.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(HttpDataUtil.maktHttpPostData(sendDataPairs), CHARSET);
			
			return httpPost(URL, entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	
	}

	@Override
	public byte[] get(String URL, List<Pair<String, String>> sendDataPairs)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {

		// The generated text is appended to URL as is; no separator is inserted here, so URL must
		// already end where that text is meant to follow.
		return httpGet(URL+HttpDataUtil.makeHttpGetData(sendDataPairs));
	}

	@Override
	public byte[] post(String URL, byte[] data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		// Raw bytes are sent unchanged, still labelled with the form content type set in the
		// constructor.
		ByteArrayEntity entity = new ByteArrayEntity(data);
		return httpPost(URL, entity);
	}

	@Override
	public byte[] get(String URL, byte[] data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		
		try {
			// The bytes are decoded as UTF-8 and appended to the URL with nothing in between.
			return httpGet(URL+new String(data, CHARSET));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] post(String URL, String data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		try {
			// Body is encoded as UTF-8, and the next line also marks the entity's Content-Encoding
			// as UTF-8.
			StringEntity entity = new StringEntity(data, CHARSET);
			entity.setContentEncoding(CHARSET);
			return httpPost(URL, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] get(String URL, String data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		// Appended verbatim, with no separator or escaping.
		return httpGet(URL+data);
	}

	
    
	
	/**
	 * Synchronized so concurrent first calls build only one client; once set, the same instance is
	 * returned even if the key store or timeouts change later.
	 */
	protected synchronized HttpClient getClient() throws  ConnectFailException 
	{
		if ( httpClient != null)
		{
			return httpClient;
		}
		
		HttpParams params = new BasicHttpParams();

		// The connect timeout bounds opening the socket, and the socket timeout bounds each wait
		// for response data; both come from the base class.
		HttpConnectionParams.setConnectionTimeout(params, getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, getReceiveTimeout());

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Fallback charset, used only for content that names none of its own.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		// Expect: 100-continue lets the server refuse a POST before its body is sent.
		HttpProtocolParams.setUseExpectContinue(params, true);
		// Reuses the connect timeout as the longest wait for a free connection from the manager.
		ConnManagerParams.setTimeout(params, getConnectTimeout());

		try{
			// A supplied key store becomes the trust source for https; otherwise the platform
			// defaults are used through SSLSocketFactoryEx.
			if (getKeyStoreStream() != null) {
				KeyStore localTrustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				try {
					
					localTrustStore.load(getKeyStoreStream(), getPassword());
				} finally {
					// The stream is closed even when loading fails.
					getKeyStoreStream().close();
				}
				SSLSocketFactory socketFactory = new SSLSocketFactory(
						localTrustStore);

				socketFactory
						.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				

				Scheme sch = new Scheme("https", socketFactory, 443);
				// The default client keeps its built-in http scheme; only the https scheme is
				// replaced by this factory.
				httpClient = new DefaultHttpClient(params);

				httpClient.getConnectionManager().getSchemeRegistry()
						.register(sch);

			} else {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// An empty trust store satisfies the parent constructor; SSLSocketFactoryEx makes
				// its own sockets from a context using the platform defaults.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				// The thread-safe manager lets concurrent requests share pooled connections.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);

				httpClient = new DefaultHttpClient(ccm, params);
			}
		}catch (KeyManagementException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		}
		return httpClient;
	}
    
	/**
	 * Socket factory whose two overridden methods create TLS sockets from its own context, which
	 * trusts the platform's default certificates instead of the trust store handed to the parent.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory {

        /**
         * The field initialiser runs after super(truststore) and before the constructor body, so
         * the context exists when it is initialised below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
        KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书信任库
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory load the platform's default CA certificates.
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
        UnknownHostException {
            // Layers TLS over an already connected socket, as when tunnelling through a proxy; the
            // host name is checked as on a direct connection.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // A mismatch makes verify throw an IOException, so the socket is never returned to the
            // caller.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket from the same TLS context, left for the connection layer to
            // connect.
            return sslContext.getSocketFactory().createSocket();
        }
	}
	
	/**
	 * Releases the connections held by the shared client's connection manager.
	 */
	public void shutdownHttpClient() {
		if(httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	protected byte[] getResponseData(String url, HttpResponse response) 
		throws ConnectFailException, FileIOException, ReceiveFailException, 
		ReceiveTimeoutException, SendFailException, SendTimeoutException
	{
		HttpEntity resEntity = null;
		
		int rc = response.getStatusLine().getStatusCode();
		// A status other than 200 does not raise here; the body is read the same way.
		if(rc!=HttpStatus.SC_OK){
			CommuErrorCode.getErrorMessage(rc);
		}
		
		// Tells the base class that receiving has started.
		recvingData(new Progress());
		resEntity = response.getEntity();
		

		InputStream is = null;
		// An IllegalStateException means the content cannot be produced, and an IOException here
		// is reported as a receive timeout.
		try {
			is = resEntity.getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new ReceiveFailException("数据接收失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}
		
		String charset = HTTP.UTF_8;
		Header header = resEntity.getContentType();
		if(header != null) {
			HeaderElement[] values = header.getElements();	
			if (values != null && values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return getResponseDataFromInputStream(is);
	}
	
	private byte[] httpGet(String URL) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException{
		// Signals the connecting phase to the base class before the request is created.
		connectingServer();
		
		httpGetRequest = new HttpGet(URL);

			try {
				// Fixed 100 ms pause before sending; an interrupt is swallowed and the request
				// still goes ahead.
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

		// Every handler below except the last catches an IOException subclass, and Java requires
		// these to stay above the plain IOException handler.
		try {
			// When the base class says sending should not go on, checkAbortedOnConnecting decides
			// the outcome; if it returns normally, the request still executes.
			if(!sendingData(new Progress())) {
				checkAbortedOnConnecting();
			}
			// The first request through here builds the shared client.
			HttpResponse httpResponse = getClient().execute(httpGetRequest);
			return getResponseData(URL, httpResponse);
		} 

		catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} 
		catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			// Aborting a request makes execute fail with an IOException, so the abort check runs
			// before the generic send failure is raised.
			checkAbortedOnConnecting();
			throw new SendFailException("数据发送失败");
		}  
		catch (RuntimeException e) {
			// Runtime failures inside execute or response handling are also reported as send
			// failures.
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		}
	}
	
	private byte[] httpPost(String URL, HttpEntity entity) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException{
		connectingServer();

		httpPostRequest = new HttpPost(URL);

		// Every body type gets the connection's content type as its request header.
		httpPostRequest.setHeader(HTTP.CONTENT_TYPE, getContentType());
		httpPostRequest.setEntity(entity);
		Log.i(TAG, "server url="+URL);
		try {
			// Reads the whole body into a string for logging; the entities from the post overloads
			// are in-memory and repeatable, so execute can still send them. The logged size counts
			// characters, not bytes.
			String sendData = EntityUtils.toString(entity);
			Header[] headers = httpPostRequest.getAllHeaders();
			for(int i=0;i<headers.length;i++) {
				Log.i(TAG, headers[i].getName()+","+headers[i].getValue());
			}
			Log.i(TAG, "send data="+sendData+"\n size:"+sendData.length());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		// Built outside the try, so a ConnectFailException from client setup propagates without
		// the mapping below.
		HttpClient client = getClient();

		try {
			// Same abort gate as in httpGet.
			if(!sendingData(new Progress())) {
				checkAbortedOnConnecting();
			}
			HttpResponse response = client.execute(httpPostRequest);
			Log.i(TAG, "client.execute success");
			return getResponseData(URL, response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			// As in httpGet, an aborted request is checked before the failure is reported as a
			// send error.
			checkAbortedOnConnecting();
			throw new SendFailException("数据发送失败");
		}  catch (RuntimeException e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		}
	}
	
	@Override
	public boolean abortConnection() throws ConnectAbortException {
		Log.i(TAG, "abortConnection isConnectionAbortable:"+isConnectionAbortable());
		if(isConnectionAbortable()) {
			// The flag is set before aborting, so it is already in place when the aborted
			// request's IOException handler runs checkAbortedOnConnecting.
			setConnectionAborted(true);
			//强行终止链接
			switch (getSendType()) {
			// Only the request matching the configured send type is aborted; clearing the field
			// means a second call finds nothing to abort.
			case GET:
				if(httpGetRequest != null && !httpGetRequest.isAborted()) {
					httpGetRequest.abort();
					httpGetRequest = null;
				}
				break;
			case POST:
				if(httpPostRequest != null && !httpPostRequest.isAborted()) {
					httpPostRequest.abort();
					httpPostRequest = null;
				}			
				break;
		}
			// Returns true whenever aborting is allowed, even when no request was pending.
			return true;
		} else {
			return false;
		}
	}
}
