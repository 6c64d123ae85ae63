/*
 * Shows a zoomable result image whose address comes from the launching intent's "bg" extra, under
 * a title taken from "header" or, when that is missing, the app name. A progress dialog covers the
 * asynchronous load. When the image loader reports success or failure, the dialog is dismissed and
 * the "audio" extra is played through the shared player in G. Up navigation returns to
 * KinesiologyActivity, while Back finishes the screen and releases that player.
 */
package com.zalsanor.levrosh.activities.kinesiology;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.core.G;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class KinesiologyResultActivity extends ActionBarActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        	    
        setContentView(R.layout.lr_second_layout);
        InitUI();
    }

	private void InitUI() {
		final Intent intent = getIntent();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//set title
		String title = intent.getStringExtra("header");
		// TextUtils.isEmpty covers both a missing extra (null) and an empty string, so either
		// falls back to the app name.
		if (TextUtils.isEmpty(title))
			title = getString(R.string.app_name);
		actionBar.setTitle(title);
		
		// Shown before the load starts and dismissed in the failure and completion callbacks
		// below.
		final ProgressDialog dlg = ProgressDialog.show(this, null, "Loading Result...");
		final ImageViewTouch imgView = (ImageViewTouch) findViewById(R.id.img_view);
		
		// The load runs asynchronously, and the callbacks use the intent, dialog and view captured
		// from this method, which is why those locals are final.
		ImageLoader.getInstance().loadImage(intent.getStringExtra("bg"), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String url, View arg1, FailReason arg2) {
				dlg.dismiss();
				Toast.makeText(KinesiologyResultActivity.this, "Loading result failed.", Toast.LENGTH_SHORT).show();
				// The audio still plays when the image fails, so the result sound does not depend
				// on the picture loading.
				G.PlayMusic(KinesiologyResultActivity.this, intent.getStringExtra("audio"));
			}
			
			@Override
			public void onLoadingComplete(String url, View arg1, Bitmap bitmap) {
				// An identity matrix is the base transform, and zoom is bounded between 1x and 3x.
				imgView.setImageBitmap(bitmap, new Matrix(), 1.0f, 3.0f);	
				dlg.dismiss();
				G.PlayMusic(KinesiologyResultActivity.this, intent.getStringExtra("audio"));
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// CLEAR_TOP reuses an existing KinesiologyActivity in the task and closes the screens
	    	// above it, and finish() then closes this one too.
	    	Intent intent = new Intent(this, KinesiologyActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	finish();
	        break;
	    default:
	        bRet = super.onOptionsItemSelected(item);
	    }
	    return bRet;
	}
	
	@Override
	public void onBackPressed() {	
		// Instead of the default handling, ExitProcess finishes this activity and also stops and
		// releases the shared media player, so the result audio ends with the screen.
		G.ExitProcess(this);
	}
}
