/*
 * Saves an HTTP response body to a file on the Apache HttpClient path of CustomHttpClient,
 * returning the file's absolute path in place of the body. getResponseData hands the response to
 * writeFile, which checks the status, starts the receive progress, opens the entity stream and
 * lets the base class's writeFile store it.
 */
package com.zenranor.jatools.commu;

import android.content.Context;

import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 下载器
 */
public class DownloadHttpClient extends CustomHttpClient {

    public DownloadHttpClient(Context context, int httpType) {
        super(context, httpType);
    }

    @Override
    protected byte[] getResponseData(String url, HttpResponse response)
            throws ConnectFailException, FileIOException,
            ReceiveFailException, ReceiveTimeoutException, SendFailException,
            SendTimeoutException {
        // The path becomes bytes in the platform default charset; when no file is written the
        // result is an empty array, not null.
        return writeFile(url, response).getBytes();
    }

    /**
     * If getErrorMessage returns for a non-200 code instead of throwing, the body is still
     * written.
     */
    private String writeFile(String url, HttpResponse response)
            throws ConnectFailException, FileIOException,
            ReceiveFailException, ReceiveTimeoutException, SendFailException,
            SendTimeoutException {
        // 获取响应码
        int rc = response.getStatusLine().getStatusCode();

        // 请求服务器失败
        if (rc != HttpStatus.SC_OK) {
            // 获取错误信息
            CommuErrorCode.getErrorMessage(rc);
        }

        // 开始接受服务器返回的数据
        Progress progress = new Progress();
        recvingData(progress);

        InputStream inputStream = null;
        try {
            inputStream = response.getEntity().getContent();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // An entity that cannot supply its content throws IllegalStateException, reported as
            // ReceiveFailException; I/O errors count as timeouts.
            throw new ReceiveFailException("数据接收失败");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ReceiveTimeoutException("数据接收超时");
        }

        File file = null;
        // getContentLength is -1 when the length is unknown; that value goes unchanged to the base
        // writeFile, along with the progress object that recvingData started.
        if (inputStream != null) {
            // 写文件
            file = writeFile(inputStream, response.getEntity()
                    .getContentLength(), progress);
        }

        return file != null ? file.getAbsolutePath() : "";
    }
}
