/*
 * Builds SSL sockets whose trust store holds one X.509 certificate, read from the stream
 * getKeyStoreStream supplies, and reads length-prefixed replies over them. getSslSocket gets its
 * context from getSSLContext, which assembles the trust managers and optional client key managers,
 * and returns an unconnected socket with its read timeout set. receive2 reads a two-byte header,
 * decodes it into a body length, reads that many bytes with readFixLenData, and returns header and
 * body joined. Whether the socket survives an exchange depends on isLive.
 */
package com.zenranor.jatools.commu;

import android.util.Log;

import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketConnection extends SocketConnection {
	private static final String TAG = "com.zenranor.jatools";

	@Override
	protected SSLSocket getSslSocket(InputStream trustFile, char[] trustKeyPwd)
			throws ConnectFailException {
		// A null context means either the stream was absent or a setup step failed; both give the
		// same ConnectFailException.
		SSLContext sslContext = getSSLContext();
		if (sslContext == null) {
			throw new ConnectFailException("公钥证书加载失败");
		}

		SocketFactory factory = sslContext.getSocketFactory();
		SSLSocket socket = null;
		try {
			socket = (SSLSocket) factory.createSocket();
			// SO_TIMEOUT takes the connect timeout value here, while receive2 enforces its own
			// receive timeout by polling.
			socket.setSoTimeout(getConnectTimeout());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectFailException("SSLSOCKET创建失败");
		}
		
		return socket;
	}

	 protected SSLContext getSSLContext() {
		if(getKeyStoreStream()!=null){
			// The configured stream and password are passed as the trust side and no client key
			// store is given, so no client certificate is offered.
			return getSSLContext(null, null, getKeyStoreStream(), getPassword());
		}
		return null;
	}
	
	/**
	 * SSLContext SSLContext.getInstance(key) 根据参数：SSL、TLS、 SSLv3 SSL版本得到 SSLContext
	 * 
	 * SSLContext.init(KeyManager[] km, TrustManager[], SecureRandom sr) KeyManager
	 * 包含了一个密匙库和用来管理它配套的公开密钥证书库 TrustManager 包含了若干个可以被信任的签发者的证书
	 */
	protected SSLContext getSSLContext(InputStream clientKeyStore,
			char[] clientKeyPwd, InputStream trustKeyStore, char[] trustKeyPwd) {
		SSLContext sslContext = null;

		KeyStore kks = null;
		KeyStore tks = null;

		try {
			// Protocol, factory algorithms and key store type all come from getters, so subclasses
			// can change them without editing this method.
			sslContext = SSLContext.getInstance(getClientAgreement());

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(getClientTrustManager());

			KeyManagerFactory km = null;
			kks = KeyStore.getInstance(getKeyStoreType());
			tks = KeyStore.getInstance(getKeyStoreType());

			// Key managers are built only when a client key store is given; otherwise init
			// receives null for them.
			if (clientKeyStore != null) {
				km = KeyManagerFactory.getInstance(getClientKeyManager());
				kks.load(clientKeyStore, clientKeyPwd);// 仅为服务器证书时，可以传入null；为双端认证时，不能传入null
				km.init(kks, clientKeyPwd);
			}

			tks = getTrustKeyStore(trustKeyStore, trustKeyPwd);// 仅为服务器证书时，可以传入null；为双端认证时，不能传入null
			// The tks created above has been replaced by a store holding only the single trusted
			// certificate.
			tmf.init(tks);
			sslContext
					.init(km == null ? null : km.getKeyManagers(), tmf.getTrustManagers(), null);

		} catch (UnrecoverableKeyException e) {
			// Every setup failure is printed and becomes a null return, which getSslSocket reports
			// as a connect failure.
			e.printStackTrace();
			return null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Both streams are closed here whatever the outcome, so callers hand them over and
				// cannot reuse them.
				if (clientKeyStore != null) {
					clientKeyStore.close();
					clientKeyStore = null;
				}
				if (trustKeyStore != null) {
					trustKeyStore.close();
					trustKeyStore = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sslContext;
	}

	/**
	 * 从输入流加载指定类型的密钥库
	 * 
	 * @param trustFile
	 * @param trustPwd
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	protected KeyStore getKeyStore(InputStream trustFile, char[] trustPwd)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// Unlike getTrustKeyStore, this loads the stream as a whole key store of the configured
		// type, checked with the password.
		KeyStore tKeyStore = KeyStore.getInstance(getKeyStoreType());
		tKeyStore.load(trustFile, trustPwd);
		return tKeyStore;
	}

	protected KeyStore getTrustKeyStore(InputStream trustFile,
			char[] trustKeyPwd) {
		KeyStore tKeyStore = null;
		final String alias = "FinanceCA";
		try {
			tKeyStore = KeyStore.getInstance(getKeyStoreType());
			// Loading with a null stream initializes an empty store, which must happen before
			// setEntry.
			tKeyStore.load(null, null);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Only the first certificate in the stream is read; it may be DER or PEM. A trusted
			// certificate entry takes no password.
			X509Certificate cert = (X509Certificate) cf.generateCertificate(trustFile);
			tKeyStore.setEntry(alias, new KeyStore.TrustedCertificateEntry(
					cert),
					null);
			return tKeyStore;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On failure the store is returned as far as it got: null if getInstance failed, otherwise
		// possibly without the certificate.
		return tKeyStore;
	}

	@Override
	protected byte[] receive2() throws ReceiveTimeoutException,
			ConnectFailException {
		InputStream mInputStream = null;
		byte[] msgLength = null;
		byte[] recvMsg = null;
		byte[] readData = null;

		try {
			recvingData(new Progress());

			mInputStream = getSocket().getInputStream();
			// 报文头只允许2字节，是一个BCD数据
			msgLength = readFixLenData(2, mInputStream, getReceiveTimeout());
			// 将报文头转换为INT
			int messageLen = Utils.bcd2Int(msgLength);
			// A header that decodes to zero or less skips the body read and leaves recvMsg null
			// for the merge below.
			if (messageLen > 0) {
				recvMsg = readFixLenData(messageLen, mInputStream,
						getReceiveTimeout());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O error the connection is closed before the failure is reported as a receive
			// timeout.
			this.close();
			throw new ReceiveTimeoutException("数据接收超时");
		} catch (ReceiveTimeoutException e){
			e.printStackTrace();
			// Timeouts from readFixLenData pass through unchanged and do not call close here.
			throw e;
		}finally {
			// Closing a socket's input stream also closes the socket, so a short connection serves
			// one exchange and a long one keeps it open.
			if (mInputStream != null && !isLive()) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 组装成最终的报文：两字节的报文头+报文
		readData = Utils.mergeBytes(msgLength, recvMsg);
		// A connection that is not live is closed after each reply; a live one stays open for the
		// next exchange.
		if (!isLive()) {
			this.close();
		}
		
		Log.i(TAG, "recv data=" + Utils.bcd2Asc(readData));
		return readData;
	}

	protected byte[] readFixLenData(int bodyLen, InputStream instream,
			int receiveTimeout) throws ReceiveTimeoutException, IOException {

		// Polls until bodyLen bytes arrive; each pass checks the deadline, sleeps 100 ms, then
		// reads at most the bytes still missing. For example, bodyLen 5 with reads of 3 and 2
		// writes 3, leaves 2, then writes 2 and stops; a bodyLen of 0 returns an empty array.
		ByteArrayOutputStream recvData = new ByteArrayOutputStream();

		byte buf[] = new byte[bodyLen];
		long beginTime = System.currentTimeMillis();
		int readLen = 0;
		while (bodyLen > 0) {
			if (isTimeout(beginTime, receiveTimeout)) {
				throw new ReceiveTimeoutException("数据接收超时");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// At most bodyLen bytes are requested, so the first branch runs only when this read
			// completes the body. A -1 at end of stream adds nothing, so the loop keeps polling
			// until the deadline throws.
			readLen = instream.read(buf, 0, bodyLen);
			if (readLen > 0) {
				if(bodyLen<=readLen){
					recvData.write(buf, 0, bodyLen);
					bodyLen = 0;
				}else{
					recvData.write(buf, 0, readLen);
					bodyLen-=readLen;
				}
			}
		}
		return recvData.toByteArray();
	}
	
	 /**
     * 判断文件是否存在
     */
    public boolean fileIsExists(String strFile) {
        // Any exception while checking, such as a null path, counts as not existing.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
