/*
 * Uploads one set of readings to G.g_ServerUrl as a form POST. run builds eight parameters: a
 * storeprocedure name, the global user and session numbers, then duration, bvp, gsr, resp and
 * temp. It sends them with a fresh HTTP client, logs the response body and shuts the client down
 * in finally. Failures are only printed and never reach the caller.
 */
package com.zalsanor.levrosh.network;

import android.util.Log;

import com.zalsanor.levrosh.core.G;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadRunnable implements Runnable{
	
	String bvp;
	String gsr;
	String temp;
	String resp;
	String duration;
	
	/**
	 * The argument order is bvp, resp, temp, gsr, duration, which differs from the order the
	 * values are sent in, so callers must follow this constructor order.
	 */
	public UploadRunnable(String bvp, String resp, String temp, String gsr, String duration){
		this.bvp=bvp;
		this.gsr=gsr;
		this.temp=temp;
		this.resp=resp;
		this.duration = duration;
	}
	
	@Override
	public void run() {
		List<BasicNameValuePair> parameterList = new ArrayList<BasicNameValuePair>();
		parameterList.add(new BasicNameValuePair("storeprocedure", "Insert_User_Device"));
		// The user and session numbers are read when run executes, not when the runnable is built.
		parameterList.add(new BasicNameValuePair("param1", ""+G.g_UsrNum));
		parameterList.add(new BasicNameValuePair("param2", ""+G.session_number));
		// Values are sent by position: param3 is duration, then bvp, gsr, resp and temp as param4
		// to param7.
		parameterList.add(new BasicNameValuePair("param3", duration));
		parameterList.add(new BasicNameValuePair("param4", bvp));
		parameterList.add(new BasicNameValuePair("param5", gsr));
		parameterList.add(new BasicNameValuePair("param6", resp));
		parameterList.add(new BasicNameValuePair("param7", temp));
		Log.i("UsbRunnable-->run", parameterList.toString()+"UserNum"+G.g_UsrNum+"SessionNumber"+G.session_number);
		URI uri = URI.create(G.g_ServerUrl);
		   HttpClient mClient = new DefaultHttpClient();
		   HttpPost hPost = new HttpPost(uri);
		   try {
			   UrlEncodedFormEntity param = new UrlEncodedFormEntity(parameterList, "UTF-8");
			   hPost.setEntity(param);
			   HttpResponse hResp = mClient.execute(hPost);
			   StringBuilder builder = new StringBuilder();
			   BufferedReader reader = new BufferedReader(new InputStreamReader(hResp.getEntity().getContent()));
			   for (String line = null; (line = reader.readLine())!= null;) {
				   builder.append(line);
			   }
			   reader.close();
			   // The response lines are joined without separators and are only logged.
			   String data = builder.toString();
			   Log.i("Data",data);
		   } catch (Exception e){
			   e.printStackTrace();
		   } finally {
			   mClient.getConnectionManager().shutdown();
		   }

	}

}
