/*
 * Shows a full-screen help page by loading a fixed HTML string into the WebView of the help_screen
 * layout, with a back handler that closes the activity.
 */
package com.solmedex.wobblemagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	private final static String TAG="HelpActivity";
	public WebView webView	;
	public int RESULT_LOAD_IMAGE=0;
	public HelpActivity() {

	}


	@Override
	    public void onCreate(Bundle savedInstanceState) {
			// Window features must be requested before content is added, so the no-title and
			// full-screen settings come before super.onCreate and setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.help_screen);

	        webView = (WebView) findViewById(R.id.helpview);
	        
	        String helpString = "<html><body><p>Display help text here.</p><p>It will scroll if it is too long.</p></body></html>";
	        // The page is passed inline as data, so showing it needs no file or network access.
	        webView.loadData(helpString, "text/html", "UTF-8");
	 
	    }    
	 

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		updateUi();
	}

	public void updateUi() {
	}
	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	public void onButtonBack(View view) {
		// Returns to whichever activity started this screen.
		finish();
	}
	

	@Override
	public void onResume(){
		super.onResume();
		updateUi();
	}


	@Override
	public void onPause() {
		super.onPause();
	}
	
}
