/*
 * Asks for an email address, checks it against the server and tells the host whether it belongs to
 * a new or an existing account. The button's handler accepts only text that matches Android's
 * EMAIL_ADDRESS pattern and shakes the field otherwise. A match starts checkEmail, which swaps the
 * form for a wait animation and calls ApiServer.check on a background task. Code 0 leads to
 * onNewUser with the email, and code 3 leads to onExistUser with the email and the name the server
 * returned. Other codes and failures are only logged, and the form comes back for another try.
 */
package com.zenvotra.vpn.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvotra.vpn.ActivityAuth;
import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.str_check;
import com.zenvotra.vpn.function.ApiServer;

public class FragmentWelcome extends Fragment {

  /**
   * Host callbacks: onNewUser gets the email alone, and onExistUser also gets the name from the
   * server's answer.
   */
  public interface FragmentInterface {
	  void onNewUser(String mail);
	  void onExistUser(String mail, String name);
  }
  
  private FragmentInterface mFragmentInterface;
  private LinearLayout llLayout;	

  private LinearLayout llContent;
  private LinearLayout llWait;

  private AnimationDrawable mAnimWrite;
  private ImageView ivWait;
			
	/**
	 * Only the callback is set, and it is assigned directly rather than through arguments, so it
	 * exists only on this instance.
	 */
	public static FragmentWelcome newInstace(FragmentInterface fragmentInterface){
		FragmentWelcome f = new FragmentWelcome();
		f.mFragmentInterface = fragmentInterface;
		return f;
	}
				
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
  }
  
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// With the host's flag set, a zero-length anonymous Animation replaces the transition, so
		// the fragment appears or leaves at once.
		if(ActivityAuth.sDisableFragmentAnimations) {
			Animation nextAnimation = new Animation() {};
			nextAnimation.setDuration(0);
			return nextAnimation; 
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_1_welcome, container, false);
			
			
			final EditText etEmail = (EditText) rootView.findViewById(R.id.WELCOM_EDIT);
			TextView tvTitle   	= (TextView) rootView.findViewById(R.id.WELCOM_TITLE); 		
			TextView tvSubtext 	= (TextView) rootView.findViewById(R.id.WELCOM_SUBTEXT);  
			
			llLayout  	= (LinearLayout) rootView.findViewById(R.id.WELCOME_LAYOUT);
			llContent = (LinearLayout) rootView.findViewById(R.id.WELCOM_CONTENT);
			llWait = (LinearLayout) rootView.findViewById(R.id.WELCOM_WAIT);
	        
	        ivWait = (ImageView) rootView.findViewById(R.id.WELCOM_LOADIN);
	        ivWait.setImageResource(R.drawable.loading);
	        // The cast needs the loading resource to be an AnimationDrawable; checkEmail starts it
	        // and stops it.
	        mAnimWrite = (AnimationDrawable) ivWait.getDrawable();	            
			
			
			Button btGetStarted = (Button) rootView.findViewById(R.id.WELCOME_GET_STARTED);
			btGetStarted.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					String email = etEmail.getText().toString(); 
					if( !Patterns.EMAIL_ADDRESS.matcher(email).matches() ) {
						Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
						etEmail.startAnimation(shake);
					}
					else{
						checkEmail(email);
					}								
				}
			});
			
			WindowManager wm = getActivity().getWindowManager();
			Display display = wm.getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// The first chart slice starts at x 0, is one screen wide and takes the bitmap's full
			// height, so the bitmap must be at least as wide as the display, for example 1080
			// pixels on a 1080-pixel display, or createBitmap throws.
			BitmapDrawable bkg = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);
			int hMapBkg = bkg.getBitmap().getHeight();
			
			// Logs the display and chart sizes that the slice below depends on.
			Log.i("params","display  h = "+metrics.heightPixels+" w = "+metrics.widthPixels+" density = "+getResources().getDisplayMetrics().density);
			Log.i("params","image  h = "+bkg.getBitmap().getHeight()+" w = "+bkg.getBitmap().getWidth());
			
			
			// this screen shows the first screen-wide slice of the chart
			Bitmap mapBkg = Bitmap.createBitmap(bkg.getBitmap(),0,0,metrics.widthPixels, hMapBkg);
	        ImageView imgCharts = (ImageView)rootView.findViewById(R.id.WELCOME_CHAR);
	        imgCharts.setImageBitmap(mapBkg);
			
			
			Typeface tf300 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
			Typeface tf400 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");
			
			tvTitle.setTypeface(tf300);
			tvSubtext.setTypeface(tf400);
			etEmail.setTypeface(tf300);
			btGetStarted.setTypeface(tf400);
            return rootView;
        }
	
	@Override
	public void onResume() {
		super.onResume();
		// The layout is hidden before each handoff to the host, so it is made visible again when
		// the fragment resumes.
		llLayout.setVisibility(View.VISIBLE);
	}
	
    private void checkEmail( final String email){
    	
        AsyncTask<str_check, Void, str_check> wTask = new AsyncTask<str_check, Void, str_check>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPostExecute reverses both visibility changes and stops the animation.
				llContent.setVisibility(View.GONE);
				llWait.setVisibility(View.VISIBLE);
							
		        mAnimWrite.start();			        
		            
			}

			@Override
			protected str_check doInBackground(str_check... wParams) {
				str_check result = null;
				                
                try {
                	// Runs on the worker thread; any exception leaves result null, which
                	// onPostExecute only logs.
                	result = ApiServer.check(email, getActivity());
                } catch ( Exception e) { e.printStackTrace();}				
				return result;
			}
			
			@Override
    		protected void onPostExecute(str_check result) {
				super.onPostExecute(result);
				
				// A detached fragment has no activity, so all view updates and callbacks are
				// skipped.
				if( getActivity() == null || getActivity().isFinishing()) return;
				
		        	llContent.setVisibility(View.VISIBLE);
					llWait.setVisibility(View.GONE);
		            mAnimWrite.stop();	    					
				if( result == null) Log.e("result", "internet error");
				else{
					switch( result.getCode()){
					case 0:
						// The layout is hidden before the host is told, and onResume shows it
						// again on return.
						llLayout.setVisibility(View.INVISIBLE);
						mFragmentInterface.onNewUser( email );
						break;
					case 1:
					case 2:
					// Codes 1 and 2 share the default branch and are only logged; case 3, listed
					// after default, still matches its own value.
					default:
						Log.e("result", "code = " + result.getCode());
						break;
					case 3: 
						llLayout.setVisibility(View.INVISIBLE);
						mFragmentInterface.onExistUser( email, result.getName() ); 
						break;
					}
				}	    				
  			}
        }.execute();
    }
			
			
}
