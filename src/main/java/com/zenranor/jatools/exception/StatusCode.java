/*
 * Turns a numeric result code into a typed exception with a Chinese message; getErrorMessage never
 * returns a string, because every branch, default included, throws. Receive-side exceptions,
 * ReceiveFailException or ReceiveTimeoutException, cover the codes in the 100s, 200s, 300s and
 * 500s and any unknown code. Most codes in the 400s become SendFailException instead, so a caller
 * catches by exception type to learn which direction failed, while the message text carries the
 * detail.
 */
package com.zenranor.jatools.exception;

public class StatusCode {

    public static String getErrorMessage(int resCode) throws ReceiveFailException, SendFailException, SendTimeoutException, ReceiveTimeoutException {
        // errorCode prefixes the message only for codes from 400 up; for example, 404 yields a
        // message starting with 错误码404 followed by a space, while codes below 400 carry only the
        // fixed text.
        String errorCode = "错误码" + resCode + " ";
        switch (resCode) {
            // Every listed code from 100 to 307 maps to the same ReceiveFailException, and its
            // message leaves out the code.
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

            // Codes 400 to 429 map to send-side exceptions, except 406, which is treated as a
            // receive failure, and 408, which becomes SendTimeoutException.
            case 400:
                throw new SendFailException(errorCode + "客户端请求有语法错误不能被服务器所理解");

            case 401:
                throw new SendFailException(errorCode + "请求未经授权");

            case 402:
                throw new SendFailException(errorCode + "数据发送失败");
            case 403:
                throw new SendFailException(errorCode + "服务器收到请求但是拒绝提供服务");

            case 404:
                throw new SendFailException(errorCode + "请求资源不存在");
            case 405:
                throw new SendFailException(errorCode + "请求方法不能被执行");
            case 406:
                throw new ReceiveFailException(errorCode + "数据接收失败");
            case 407:
                throw new SendFailException(errorCode + "请求未经授权");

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
                throw new SendFailException(errorCode + "客户端应当切换到TLS/1.0");
            case 429:
                throw new SendFailException(errorCode + "数据发送失败");

            // Codes in the 500s are receive-side, and only 502 is reported as a receive timeout.
            case 500:
                throw new ReceiveFailException(errorCode + "服务器发生不可预期的错误");
            case 501:
                throw new ReceiveFailException(errorCode + "数据接收失败");
            case 502:
                throw new ReceiveTimeoutException(errorCode + "数据接收超时");
            case 503:
                throw new ReceiveFailException(errorCode + "服务器当前不能处理客户端的请求");
            // Any unlisted code, such as 418 or a negative value, lands here as
            // ReceiveFailException with the code in its message.
            default:
                throw new ReceiveFailException(errorCode + "数据接收失败");
        }

    }

}
