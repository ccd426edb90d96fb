/*
 * Translates numeric response codes, mostly HTTP status values, into thrown failure exceptions,
 * and translates failure message text back into small client error codes. Passing an exception
 * message from getErrorMessage to getErrorCode yields a compact code. The two methods share no
 * state.
 */
package com.zenranor.jatools.commu;

import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;

public class CommuErrorCode {
	/**
	 * Never returns normally, because every case, including default, throws. Codes 400 to 429
	 * mostly raise SendFailException, 408 raises SendTimeoutException and 502 raises
	 * ReceiveTimeoutException. 406, 500, 501, 503 and every unlisted code raise
	 * ReceiveFailException.
	 */
	public static String getErrorMessage(int resCode) 
			throws ReceiveFailException, SendFailException, SendTimeoutException, ReceiveTimeoutException {
		// Label prefixed to most messages. For example, resCode 404 gives a message that starts
		// with the label, then 404 and a space. The cases from 100 to 307 leave it off.
		String errorCode = "错误码" + resCode + " ";
		switch(resCode) {
		case 100:
			throw new ReceiveFailException("数据接收失败");
		case 101:
			throw new ReceiveFailException("数据接收失败");
		case 102:
			throw new ReceiveFailException("数据接收失败");
		case 201:
			throw new ReceiveFailException("数据接收失败");
		case 202:
			throw new ReceiveFailException("数据接收失败");
		case 203:
			throw new ReceiveFailException("数据接收失败");
		case 204:
			throw new ReceiveFailException("数据接收失败");
		case 205:
			throw new ReceiveFailException("数据接收失败");
		case 206:
			throw new ReceiveFailException("数据接收失败");
		case 207:
			throw new ReceiveFailException("数据接收失败");
		case 300:
			throw new ReceiveFailException("数据接收失败");
		case 301:
			throw new ReceiveFailException("数据接收失败");
		case 302:
			throw new ReceiveFailException("数据接收失败");
		case 303:
			throw new ReceiveFailException("数据接收失败");
		case 304:
			throw new ReceiveFailException("数据接收失败");
		case 305:
			throw new ReceiveFailException("数据接收失败");
		case 306:
			throw new ReceiveFailException("数据接收失败");
		case 307:
			throw new ReceiveFailException("数据接收失败");
		case 400:
			throw new SendFailException(errorCode + "数据发送失败,客户端请求有语法错误不能被服务器所理解");
		case 401:
			throw new SendFailException(errorCode + "数据发送失败,请求未经授权");
		case 402:
			throw new SendFailException(errorCode + "数据发送失败");
		case 403:
			throw new SendFailException(errorCode + "数据发送失败,服务器收到请求但是拒绝提供服务");
		case 404:
			throw new SendFailException(errorCode + "数据发送失败,请求资源不存在");
		case 405:
			throw new SendFailException(errorCode + "数据发送失败,请求方法不能被执行");
		case 406:
			throw new ReceiveFailException(errorCode + "数据接收失败");
		case 407:
			throw new SendFailException(errorCode + "数据发送失败,请求未经授权");
		case 408:
			throw new SendTimeoutException(errorCode + "数据发送超时");
		case 409:
			throw new SendFailException(errorCode + "数据发送失败");
		case 410:
			throw new SendFailException(errorCode + "数据发送失败");
		case 411:
			throw new SendFailException(errorCode + "数据发送失败");
		case 412:
			throw new SendFailException(errorCode + "数据发送失败");
		case 413:
			throw new SendFailException(errorCode + "数据发送失败");
		case 414:
			throw new SendFailException(errorCode + "数据发送失败");
		case 415:
			throw new SendFailException(errorCode + "数据发送失败");
		case 416:
			throw new SendFailException(errorCode + "数据发送失败");
		case 417:
			throw new SendFailException(errorCode + "数据发送失败");
		case 421:
			throw new SendFailException(errorCode + "数据发送失败");
		case 422:
			throw new SendFailException(errorCode + "数据发送失败");
		case 423:
			throw new SendFailException(errorCode + "数据发送失败");
		case 424:
			throw new SendFailException(errorCode + "数据发送失败");
		case 425:
			throw new SendFailException(errorCode + "数据发送失败");
		case 426:
			throw new SendFailException(errorCode + "数据发送失败,客户端应当切换到TLS/1.0");
		case 429:
			throw new SendFailException(errorCode + "数据发送失败");
		case 500:
			throw new ReceiveFailException(errorCode + "数据接收失败,服务器发生不可预期的错误");
		case 501:
			throw new ReceiveFailException(errorCode + "数据接收失败");
		case 502:
			throw new ReceiveTimeoutException(errorCode + "数据接收超时");
		case 503:
			throw new ReceiveFailException(errorCode + "数据接收失败,服务器当前不能处理客户端的请求");
		// Any code not listed, such as 200, 600 or a negative value, ends here as a receive
		// failure.
		default: 
			throw new ReceiveFailException(errorCode + "数据接收失败");
		}
	}
	
	/**
	 * Tests the message against fixed phrases in order and returns the first match's code, from 1
	 * to 9. It returns 101 for null or for no match. Order settles overlaps: text holding both the
	 * send-failure and the receive-failure phrase gives 5. Example: the message thrown for 408
	 * holds the send-timeout phrase and maps to 6, 502 maps to 7 and 404 maps to 5.
	 */
	public static int getErrorCode(String msg) {
		int errorCode = 101;
		if(msg == null) {
			errorCode = 101;
		} else if(msg.contains("用户取消")) {
			// Matches the text that checkAbortedOnConnecting puts into its ConnectAbortException.
			errorCode = 1;
		} else if(msg.contains("网络不可用")) {
			errorCode = 2;
		} else if(msg.contains("服务器连接失败")) {
			errorCode = 3;
		} else if(msg.contains("服务器连接超时")) {
			errorCode = 4;
		} else if(msg.contains("数据发送失败")) {
			errorCode = 5;
		} else if(msg.contains("数据发送超时")) {
			errorCode = 6;
		} else if(msg.contains("数据接收超时")) {
			errorCode = 7;
		} else if(msg.contains("数据接收失败")) {
			errorCode = 8;
		} else if(msg.contains("保存文件失败")) {
			errorCode = 9;
		} else {
			errorCode = 101;
		}
		return errorCode;
	}

}
