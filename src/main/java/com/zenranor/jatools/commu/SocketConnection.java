/*
 * Manages one TCP or SSL socket to a host and port, and exposes boolean connect, send and receive
 * calls that store success, error code, message and received bytes in a shared lastCommuResult.
 * Callers set parameters with initCommuPara or the setters, then call connect, send and receive in
 * that order. Each public call delegates to a protected method ending in 2 that throws typed
 * exceptions, and the wrapper turns them into result fields read back through getLastErrorCode,
 * getLastErrorMsg and getReceiveData. A reply is framed as a two-byte length header followed by
 * the body, and unless isLive is set receive2 closes the streams and socket after each reply.
 */
package com.zenranor.jatools.commu;

import android.util.Log;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;

public class SocketConnection extends Connection {
	private static final String TAG = "com.zenranor.jatools";
	private String hostIp;                //连接的IP地址
    private int hostPort;                //连接的端口
    private Socket socket;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * When true, receive2 leaves the streams and socket open after a reply, so the next send
     * reuses the same connection.
     */
    private boolean isLive = false;                    //长连接标识
    /**
     * Reused by connect, send and receive; each call sets result plus only the fields for its own
     * outcome, so other fields keep values from earlier calls.
     */
    private CommuResult lastCommuResult = new CommuResult();
    private static SocketConnection instance;
    
    /**
     * Resolves a host name to a numeric address through DNS when hostIp is not already a valid IP;
     * if the lookup throws, the given string is kept as it is.
     */
    public void initCommuPara(String hostIp, int hostPort,int connectTimeout,int receiveTimeout) {
    	if (!NetworkUtil.isValidIp(hostIp)) {
    		try {
    			this.hostIp = InetAddress.getByName(hostIp).getHostAddress();
    			Log.i(TAG, "hostIp="+hostIp+", dns2ip="+this.hostIp);
			} catch (Exception e) {
				e.printStackTrace();
				this.hostIp = hostIp;
			}
		}else {
			this.hostIp = hostIp;
		}
        
        this.hostPort = hostPort;
        setReceiveTimeout(receiveTimeout);
        setConnectTimeout(connectTimeout);
    }

    /**
     * 创建Socket对象，设置了证书流时创建SSL Socket
     */
    protected Socket createSocket() throws ConnectFailException {
        if (getKeyStoreStream()!=null) {
			return getSslSocket(getKeyStoreStream(), getPassword());
		}else {
			return new Socket();
		}
    }
    
    protected SSLSocket getSslSocket(InputStream keyStoreStream,char[] password) throws ConnectFailException {
		return null;
	}
    
    public void close() {
        if (socket != null) {
            try {
                socket.close();
                setKeyStoreStream(null, null);
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Checks network availability first and records reason 2 without touching the socket when it
     * is down; otherwise it connects with no local bind address and maps the exception message to
     * an error code through CommuErrorCode.
     */
    public boolean connect() {
    	if (!isInternetConnect()) {
        	lastCommuResult.setResult(false);
        	lastCommuResult.setReason(2);
        	lastCommuResult.setDescription("网络不可用,请检查网络是否连接");
		}else {
			try {
	            connect2(null);
	            lastCommuResult.setResult(true);
	        } catch (ConnectAbortException e) {
	            e.printStackTrace();
	            lastCommuResult.setResult(false);
	            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
	            lastCommuResult.setDescription(e.getMessage());
	        } catch (ConnectFailException e) {
	            e.printStackTrace();
	            lastCommuResult.setResult(false);
	            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
	            lastCommuResult.setDescription(e.getMessage());
	        }
		}
        
        return lastCommuResult.getResult();
    }

    /**
     * Reads one framed reply; on success the full bytes, header included, are kept for
     * getReceiveData, and on failure the error code and message are recorded instead.
     */
    public boolean receive() {
        try {
            byte[] data = receive2();
            lastCommuResult.setResult(true);
            lastCommuResult.setReceiveData(data);
        } catch (ReceiveTimeoutException e) {
            e.printStackTrace();
            lastCommuResult.setResult(false);
            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
            lastCommuResult.setDescription(e.getMessage());
        } catch (ConnectFailException e) {
            e.printStackTrace();
            lastCommuResult.setResult(false);
            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
            lastCommuResult.setDescription(e.getMessage());
        }
        return lastCommuResult.getResult();
    }

    /**
     * Writes the whole buffer in one call; certificate failures arrive as SendFailException and
     * other I/O failures as SendTimeoutException, and both are recorded as an error code and
     * message.
     */
    public boolean send(byte[] sendData) {
        try {
            send2(sendData);
            lastCommuResult.setResult(true);
        } catch (SendTimeoutException e) {
            e.printStackTrace();
            lastCommuResult.setResult(false);
            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
            lastCommuResult.setDescription(e.getMessage());
        } catch (SendFailException e) {
            e.printStackTrace();
            lastCommuResult.setResult(false);
            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
            lastCommuResult.setDescription(e.getMessage());
        } catch (ConnectAbortException e) {
            e.printStackTrace();
            lastCommuResult.setResult(false);
            lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
            lastCommuResult.setDescription(e.getMessage());
        }
        return lastCommuResult.getResult();
    }

    public int getLastErrorCode() {
        return lastCommuResult.getReason();
    }

    public byte[] getReceiveData() {
        return lastCommuResult.getReceiveData();
    }

    /**
     * Returns the fixed text success whenever the last call succeeded, because a success leaves
     * the description from an earlier failure in place.
     */
    public String getLastErrorMsg() {
    	if (lastCommuResult.getResult()) {
    		return "success";
		}
        return lastCommuResult.getDescription();
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public String getHostIp() {
        return hostIp;
    }

    /**
     * Same DNS resolution as initCommuPara: a name is converted to an address, and a failed lookup
     * keeps the given string.
     */
    public void setHostIp(String hostIp) {
    	if (!NetworkUtil.isValidIp(hostIp)) {
    		try {
    			this.hostIp = InetAddress.getByName(hostIp).getHostAddress();
    			Log.i(TAG, "hostIp="+hostIp+", dns2ip="+this.hostIp);
			} catch (Exception e) {
				e.printStackTrace();
				this.hostIp = hostIp;
			}
		}else {
			this.hostIp = hostIp;
		}
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    /**
     * 获取Socket对象
     *
     * @return Socket对象
     */
    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Discards any existing socket before building a fresh one through createSocket, because a
     * closed socket cannot be reopened and each connect attempt needs an unconnected one.
     */
    protected void initSocket() throws ConnectFailException {
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setSocket(createSocket());
    }

    @Override
    public boolean abortConnection() throws ConnectAbortException {
        if (isConnectionAbortable()) {
            setConnectionAborted(true);
            close();
            return true;
        }

        return false;
    }

  
    /**
     * Keeps retrying the endpoint until a connect succeeds or isTimeout(startTime, timeoutMSec) is
     * true, in which case it throws ConnectFailException; the abort check runs after every failed
     * attempt.
     */
    protected void connect2(SocketAddress localAddress) throws ConnectAbortException,
            ConnectFailException {

        connectingServer();

        initSocket();
        
        //建立连接
        long startTime = System.currentTimeMillis();
        int timeoutMSec = this.getConnectTimeout();
        // Each attempt waits at most 30 s: a connect timeout of 60000 ms gives 30000 per attempt,
        // while 10000 gives 10000.
        int timeout = 1000 * 30 > timeoutMSec ? timeoutMSec : 1000 * 30;
        boolean isConnected = false;
        // Parallel one-element arrays where index i pairs an address with its port, so the loop
        // tries only the single configured endpoint.
        String[] allIp = { getHostIp()};
        int[] allPort = {getHostPort()};
        do {
            for (int i = 0; i < allIp.length; i++) {
                try {                	
                	Log.i(TAG, "connecting to "+allIp[i]+":"+allPort[i]);
                    //绑定本地端口
                    try {
                        // Binding is optional; on BindException the socket is rebuilt and the
                        // connect goes ahead unbound.
                        if (localAddress != null) {
                            this.getSocket().bind(localAddress);
                        }
                    } catch (BindException e) {
                        Log.w(TAG,"bind local address fail=" + localAddress.toString());
                        // Retry with a new socket
                        initSocket();
                    }
                    //连接服务中心
                    this.getSocket().connect(new InetSocketAddress(allIp[i], allPort[i]), timeout);
                    isConnected = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The abort check runs before the timeout check and before any wait, so an
                    // abort request is seen first.
                    checkAbortedOnConnecting();

                    if (this.isTimeout(startTime, timeoutMSec)) {
                        throw new ConnectFailException("服务器连接超时");
                    }

                    // Refused connections and bind failures back off for one per-attempt timeout
                    // in 100 ms steps, checking for abort at each step; other I/O errors, such as
                    // a connect timeout, retry at once.
                    if (e instanceof BindException || e instanceof ConnectException) {
                        long timeoutOnFailStart = System.currentTimeMillis();
                        do {
                            checkAbortedOnConnecting();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        } while (!this.isTimeout(timeoutOnFailStart, timeout));
                    }

                    // A failed connect leaves the socket unusable, so each retry starts with a new
                    // one.
                    initSocket();
                }
            }
        } while (!isConnected);
    }

    protected void send2(byte[] sendData) throws SendTimeoutException,
            SendFailException, ConnectAbortException {
    	Log.i(TAG, "send data="+Utils.bcd2Asc(sendData));
        try {
        	outputStream = socket.getOutputStream();            
            // When sendingData returns false, the abort flag is checked before anything is
            // written.
            if (!this.sendingData(new Progress())) {
                this.checkAbortedOnConnecting();
            }
            outputStream.write(sendData);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            close();
            String message = e.getMessage() == null ? "" : e.getMessage();
            //证书校验失败
            if (message.contains("CertificateException")) {
            	throw new SendFailException("SSL证书校验失败");
			}else if (message.contains("ExtCertPathValidatorException")) {
				throw new SendFailException("SSL证书失效");
			}else if (message.contains("CertPathValidatorException")) {
				throw new SendFailException("SSL证书校验失败");
			}else {
				throw new SendTimeoutException("数据发送超时");
			}            
        }
    }

    protected byte[] receive2() throws ReceiveTimeoutException,
            ConnectFailException {
        byte[] data = null;
        byte[] body = null;
        try {
        	inputStream = socket.getInputStream();
        	// The read timeout applies to each blocking read below, so a stalled server ends in an
        	// IOException that is reported as ReceiveTimeoutException.
        	socket.setSoTimeout(getReceiveTimeout());
            this.recvingData(new Progress());
            //读出报文长度2位
            data = new byte[2];
            new DataInputStream(inputStream).readFully(data);
            //读出报文数据
            int length = Utils.bcd2Int(data);
            body = new byte[length];
            if (length > 0) {            	
            	new DataInputStream(inputStream).readFully(body);
			}
            
        } catch (IOException e) {
            e.printStackTrace();
            close();
            throw new ReceiveTimeoutException("数据接收超时"+e.getMessage());
        } finally {
        	// Closing either stream closes the socket, so a long connection keeps them open.
        	if (!this.isLive) {
        		try {
					inputStream.close();
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
        // The returned array is the header followed by the body, so callers get the length prefix
        // too.
        data = Utils.mergeBytes(data, body);
        // Without a long connection the socket is dropped after each reply, so the next exchange
        // needs a new connect.
        if (!this.isLive) {
            close();
        }
        Log.i(TAG, "recv data="+Utils.bcd2Asc(data));
        return data;
    }
}
