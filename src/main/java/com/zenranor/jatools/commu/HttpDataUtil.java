/*
 * Converts name/value pairs into a GET query string, or into a list of Apache NameValuePair
 * objects for a POST body.
 */
package com.zenranor.jatools.commu;

import android.util.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpDataUtil {

	/**
	 * 将参数对生成GET URL数据部分
	 * @param requestData
	 */
	public static String makeHttpGetData(List<Pair<String, String>> requestData){
		StringBuffer sendData = new StringBuffer();
		
		// A null list yields null rather than an empty query.
		if(requestData == null){
			return null;
		}
		
		// The fixed first parameter lets every real pair follow with a leading '&'. Only values
		// are UTF-8 URL-encoded, so [(a, "x y")] gives "?1=1&a=x+y".
		sendData.append("?1=1");

		try {
			for(int i = 0;i<requestData.size();i++){
				String name = requestData.get(i).first;
				String value = requestData.get(i).second;
				sendData.append("&" + name + "=" + URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception e) {
			// If encoding throws, for example on a null value, the message is printed and the text
			// built so far is still returned.
			System.out.println(e.getMessage());
		}
		return sendData.toString();
	}
	
	/**
	 * 将参数对生成Post数据
	 * @param requestData
	 */
	public static List<NameValuePair> maktHttpPostData(List<Pair<String, String>> requestData){
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		if(requestData == null){
			return null;
		}
		// Pairs are copied in order with no encoding.
		for(int i = 0;i<requestData.size();i++){
			String name = requestData.get(i).first;
			String value = requestData.get(i).second;
			list.add(new BasicNameValuePair(name, value));
		}
		return list;
	}
}
