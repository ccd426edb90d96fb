/*
 * Saves the response of a CustomHttpUrlConnection request to a file and returns the file's
 * absolute path as bytes, in place of the body. It keeps the parent's request flow and replaces
 * only getResponseData, so both GET and POST end here once the connection is ready.
 */
package com.zenranor.jatools.commu;

import android.content.Context;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ConnectTimeoutException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadHttpUrlConnection extends CustomHttpUrlConnection {

    public DownloadHttpUrlConnection(Context context, int httpType) {
        super(context, httpType);
    }

    @Override
    protected byte[] getResponseData(String url,
                                     HttpURLConnection httpURLConnection, InputStream is)
            throws FileIOException, ConnectTimeoutException,
            ConnectFailException, ReceiveFailException, SendFailException,
            SendTimeoutException, ReceiveTimeoutException, ConnectAbortException {
        // The path bytes use the platform default charset.
        return writeFile(url, httpURLConnection, is).getBytes();
    }

    private String writeFile(String url, HttpURLConnection httpURLConnection, InputStream is)
            throws FileIOException, ConnectTimeoutException,
            ConnectFailException, ReceiveFailException, SendFailException,
            SendTimeoutException, ReceiveTimeoutException, ConnectAbortException {

        File file = null;
        // 服务器响应码
        int rc = -1;
        try {
            rc = httpURLConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // As in the parent, the abort check runs before a failed code read is reported as
            // ReceiveTimeoutException.
            checkAbortedOnConnecting();
            throw new ReceiveTimeoutException("数据接收失败");
        }
        // Only HTTP 200 is written to a file. Any other code throws the exception that
        // CommuErrorCode.getErrorMessage gives for it.
        if (rc == HttpURLConnection.HTTP_OK) {
            // 服务器响应成功
            // 请求服务器返回数据
            try {
                // 开始接受服务器返回的数据
                Progress progress = new Progress();
                recvingData(progress);
                is = httpURLConnection.getInputStream();
                // getContentLength returns -1 when the server sends no length; the fallback
                // available() counts only bytes readable without blocking, so the total passed to
                // writeFile can be smaller than the real body, or 0.
                int totalLength = httpURLConnection.getContentLength();
                if (totalLength == -1)
                    totalLength = is.available();

                if (is != null) {
                    // 写文件
                    file = writeFile(is, totalLength, progress);
                }
                // Empty string when the base writeFile gives no file.
                return file != null ? file.getAbsolutePath() : "";
            } catch (IOException e) {
                e.printStackTrace();
                // I/O failures while opening or writing the stream are reported as
                // ConnectTimeoutException here, unlike the parent's ReceiveTimeoutException for
                // the same step.
                throw new ConnectTimeoutException("数据接收超时");
            }
        } else {
            // 获取错误信息
            CommuErrorCode.getErrorMessage(rc);
        }
        // Reached only if getErrorMessage returns without throwing.
        return null;
    }
}
