package com.zalsanor.levrosh.network;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Form posts to the server, answered with JSON, and file uploads.
 */
public class WebManager {
	private static WebManager sharedInstance = null;

	private final ObjectMapper mMapper = new ObjectMapper();

	/**
	 * Created on first use. Synchronized so threads calling at the same time get the one instance.
	 */
	public static synchronized WebManager sharedManager() {
		if (sharedInstance == null)
			sharedInstance = new WebManager();
		return sharedInstance;
	}

	/**
	 * Posts params form-encoded as UTF-8 and maps the JSON answer to cls; with cls null the answer
	 * is Boolean.TRUE when the server answered OK. Null on any failure.
	 */
	public Object PostRequest(String url, Map<String, String> params, Class cls) {
		List<BasicNameValuePair> parameterList = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			parameterList.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		try {
			HttpPost hPost = new HttpPost(URI.create(url));
			// Keys and values are form-encoded as UTF-8, in the map's iteration order.
			hPost.setEntity(new UrlEncodedFormEntity(parameterList, "UTF-8"));
			String body = execute(hPost);
			if (body == null)
				return null;
			// With cls null the body is not parsed; only the OK status counts.
			if (cls == null)
				return Boolean.TRUE;
			// Jackson maps untyped JSON objects to LinkedHashMap and numbers that fit an int to
			// Integer, which is what callers cast to.
			return mMapper.readValue(body, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the file's bytes, with its name in the Content-Disposition header.
	 */
	public boolean UploadFile(String url, String filePath) {
		File file = new File(filePath);
		try {
			HttpPost hPost = new HttpPost(URI.create(url));
			// The server gets the name only from this header; the body is the file's raw bytes.
			hPost.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			hPost.setEntity(new FileEntity(file, "application/octet-stream"));
			return execute(hPost) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The answer's body when the server answered OK, else null.
	 */
	private String execute(HttpPost hPost) throws Exception {
		// A new client for each request. The body is read in full even for a non-OK status, then
		// dropped.
		HttpResponse hResp = new DefaultHttpClient().execute(hPost);
		String body = EntityUtils.toString(hResp.getEntity(), "UTF-8");
		// Any status but 200, 201 included, gives null.
		return hResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
	}
}
