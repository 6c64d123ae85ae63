/*
 * Posts a form-encoded parameter list to G.g_UploadUrl off the main thread. doInBackground hands
 * the first list to upLoad, which makes a new HTTP client for each call, sends the POST and reads
 * the response body line by line. The client is shut down in finally, whether or not the request
 * succeeded. Errors are printed and are not returned.
 */
package com.zalsanor.levrosh.network;

import android.os.AsyncTask;

import com.zalsanor.levrosh.core.G;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadDataTask extends AsyncTask<List<BasicNameValuePair>, Void, Void> {

	
	
	@Override
	protected Void doInBackground(List<BasicNameValuePair>... parameters) {
		// Only parameters[0] is used; any further lists passed to execute are ignored.
		upLoad(parameters[0]);

		return null;
	}
	
	  public void upLoad(List<BasicNameValuePair> parameterList){
		   URI uri = URI.create(G.g_UploadUrl);
		   HttpClient mClient = new DefaultHttpClient();
		   HttpPost hPost = new HttpPost(uri);
		   try {
			   // Values are percent-encoded as UTF-8 bytes.
			   UrlEncodedFormEntity param = new UrlEncodedFormEntity(parameterList, "UTF-8");
			   hPost.setEntity(param);
			   HttpResponse hResp = mClient.execute(hPost);
			   StringBuilder builder = new StringBuilder();
			   BufferedReader reader = new BufferedReader(new InputStreamReader(hResp.getEntity().getContent()));
			   // readLine drops line breaks, so the lines are joined with nothing between them.
			   for (String line = null; (line = reader.readLine())!= null;) {
				   builder.append(line);
			   }
			   reader.close();
		   } catch (Exception e){
			   e.printStackTrace();
		   } finally {
			   // Releases the client's connections even after an exception.
			   mClient.getConnectionManager().shutdown();
		   }
	   }    
	
}
