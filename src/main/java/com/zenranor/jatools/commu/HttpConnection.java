/*
 * Abstract base for HTTP exchanges. Subclasses supply the GET and POST transports for three
 * payload forms, and sendAndRecvData picks a transport from the send type given to the constructor
 * or setter. Shared helpers turn a response stream into bytes, or into a file under fileDir and
 * fileName while reporting progress through recvingData. Content type, send type and file target
 * are plain per-instance fields that subclasses and helpers read, so set them before a request
 * starts.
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
import com.zenranor.jatools.file.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.MalformedChunkCodingException;
import org.apache.http.util.ByteArrayBuffer;

public abstract class HttpConnection extends Connection {
	private static final String TAG = "com.zenranor.jatools";
	private String contentType;

	/**
	 * These are the values for sendType. The dispatchers treat any value other than GET as POST,
	 * including unknown numbers.
	 */
	public static final int GET = 0;
	public static final int POST = 1;

	private int sendType;
	// 定义保存下载文件的路径和文件名
	private String fileDir;
	private String fileName;

	/**
	 * Each transport returns the raw response body. For the List form, HttpDataUtil can build a
	 * GET query string or a POST pair list from the pairs.
	 */
	public abstract byte[] post(String URL,
			List<Pair<String, String>> sendData) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException;

	public abstract byte[] get(String URL, List<Pair<String, String>> sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] post(String URL, byte[] sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] get(String URL, byte[] sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] post(String URL, String sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] get(String URL, String sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException;

	/**
	 * All three dispatchers are synchronized on the instance, so requests made through them on one
	 * connection run one after another.
	 */
	public synchronized byte[] sendAndRecvData(String URL,
			List<Pair<String, String>> sendData) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		switch (getSendType()) {
		case GET:
			return get(URL, sendData);
		case POST:
		// Default shares the POST branch, so setSendType(5), for example, still posts.
		default:
			return post(URL, sendData);
		}
	}

	public synchronized byte[] sendAndRecvData(String URL, byte[] sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		switch (getSendType()) {
		case GET:
			return get(URL, sendData);
		case POST:
		default:
			return post(URL, sendData);
		}
	}

	public synchronized byte[] sendAndRecvData(String URL, String sendData)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		switch (getSendType()) {
		case GET:
			return get(URL, sendData);
		case POST:
		default:
			return post(URL, sendData);
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 读取数据
	 * 
	 * @param is
	 * @throws ReceiveTimeoutException 
	 */
	protected byte[] getResponseDataFromInputStream(InputStream is) throws ReceiveTimeoutException {
		// Reads 1024-byte chunks until read returns -1 and appends each to a buffer that starts at
		// 512 bytes and grows as needed. For example, a 2500-byte body read in full chunks is
		// appended as 1024, 1024 and 452 bytes.
		byte[] recv;
		ByteArrayBuffer sbContent = new ByteArrayBuffer(512);
		try {
			while (true) {
				byte[] buffer = new byte[1024];
				int len = is.read(buffer);
				if (-1 == len) {
					break;
				}
				sbContent.append(buffer, 0, len);
			}
		} catch (MalformedChunkCodingException e) {
			// This catch comes before the IOException branch, so a broken chunked body ends the
			// loop and the bytes gathered so far are returned without an exception.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Any other read error reaches callers as a receive timeout.
			throw new ReceiveTimeoutException("数据接收超时");
		} finally {
			try {
				// The stream is closed on every path, so callers must not read it again
				// afterwards.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		recv = sbContent.toByteArray();
		// The log decodes the bytes with the platform default charset, and the returned array is
		// left as received.
		Log.i(TAG, "接收报文：" + new String(recv));
		return recv;
	}

	/**
	 * 将接收到的数据流写到文件
	 * 
	 * @param is
	 * @param totalLength
	 * @param progress
	 * @throws FileIOException
	 */
	protected File writeFile(InputStream is, long totalLength, Progress progress)
			throws FileIOException {
		// A null stream creates nothing and returns null. Otherwise fileDir and fileName must
		// already be set, because the target file is made from them, and progress must be
		// non-null.
		try {
			FileOutputStream fileOutputStream = null;
			File file = null;
			if (is != null) {
				file = FileUtils.createFile(fileDir, fileName);

				// The total is set once before the loop, so each progress report carries both
				// figures.
				progress.setTotal((int) totalLength);
				fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int currentLength = 0, length = 0;
				// After each chunk, the running count goes into progress and recvingData is
				// called. For example, 2500 bytes read in full chunks report 1024, 2048, then
				// 2500.
				while ((length = is.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, length);
					currentLength = currentLength + length;
					progress.setCurrent(currentLength);
					recvingData(progress);
				}
				fileOutputStream.close();
				fileOutputStream.flush();
				is.close();
			}
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing target path and a read or write error both surface as the same
			// FileIOException.
			throw new FileIOException("保存文件失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileIOException("保存文件失败");
		}
	}

	/**
	 * Only the send type is set here; contentType, fileDir and fileName stay null until their
	 * setters run.
	 */
	public HttpConnection(Context context, int sendType) {
		super(context);

		this.sendType = sendType;
	}
}
