/*
 * Shows the password step of sign-in for an email and name handed in by the host, and signs in on
 * a background task. The button's handler shakes the field when it is empty and otherwise calls
 * singIn. singIn swaps the form for a looping wait animation, reads any stored udid from the
 * "zenvoTra" preferences and calls ApiServer.signin off the main thread. When the task finishes
 * the form comes back. Code 0 stores the first udid, hides the layout and passes the token and
 * password to onOK, and code 2 hides the layout and calls onError.
 */
package com.zenvotra.vpn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.zenvotra.vpn.classes.str_auth;
import com.zenvotra.vpn.function.ApiServer;

public class FragmentSignIn extends Fragment {

    /**
     * Callbacks the host supplies: onOK receives the session token and the password as typed, and
     * onError runs when the server answers with code 2.
     */
    public interface FragmentInterface {
		  void onOK(String token, String pass);
		  void onError();

	  }
	  
	  private FragmentInterface mFragmentInterface;
	  private String mEmail;
	  private String mName;
	  private LinearLayout llLayout;	

	  private LinearLayout llContent;
	  private LinearLayout llWait;

	  private AnimationDrawable mAnimWrite;
	  private ImageView ivWait;    
			
		/**
		 * The fields are assigned directly rather than through arguments, so email, name and
		 * callback exist only on this instance; a fragment built by the no-argument constructor
		 * alone has them null.
		 */
		public static FragmentSignIn newInstace(String email, String name, FragmentInterface fragmentInterface){
			FragmentSignIn f = new FragmentSignIn();
			f.mFragmentInterface = fragmentInterface;
			f.mEmail = email;
			f.mName = name;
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
	                    R.layout.fragment_2_enter_password, container, false);
	            
				llLayout  	= (LinearLayout) rootView.findViewById(R.id.WELCOME_LAYOUT);
				final EditText etPassword = (EditText) rootView.findViewById(R.id.WELCOM_EDIT);
				TextView tvTitle   	= (TextView) rootView.findViewById(R.id.WELCOM_TITLE); 
				TextView tvTitle2   	= (TextView) rootView.findViewById(R.id.WELCOM_TITLE_2); 		
				TextView tvSubtext 	= (TextView) rootView.findViewById(R.id.WELCOM_SUBTEXT);  
				
				llContent = (LinearLayout) rootView.findViewById(R.id.WELCOM_CONTENT);
				llWait = (LinearLayout) rootView.findViewById(R.id.WELCOM_WAIT);
		        
		        ivWait = (ImageView) rootView.findViewById(R.id.WELCOM_LOADIN);
		        ivWait.setImageResource(R.drawable.loading);
		        // The cast needs the loading resource to be an AnimationDrawable; the sign-in task
		        // starts it and stops it.
		        mAnimWrite = (AnimationDrawable) ivWait.getDrawable();	    				
				
				Button btGetStarted = (Button) rootView.findViewById(R.id.WELCOME_GET_STARTED);
				btGetStarted.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						String passwd = etPassword.getText().toString();
						// Only an empty field is rejected; a password made of spaces is sent as
						// typed.
						if( passwd.equals("")) {
							Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
							etPassword.startAnimation(shake);
						}
						else{
							singIn(mEmail,passwd);
						}								
					}
				});
				
				WindowManager wm = getActivity().getWindowManager();
				Display display = wm.getDefaultDisplay(); 
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);

				// The chart bitmap is cut into screen-wide slices of its full height. This slice
				// starts one screen width in, so on a 1080-pixel-wide display it covers x 1080 to
				// 2159, and the bitmap must be at least 2160 pixels wide or createBitmap throws.
				BitmapDrawable bkg = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);
				int hMapBkg = bkg.getBitmap().getHeight();
				int hParts = metrics.heightPixels / hMapBkg;
				int wMapBkg = metrics.widthPixels;
			
				// this screen shows the second screen-wide slice of the chart
				Bitmap mapBkg = Bitmap.createBitmap(bkg.getBitmap(), (metrics.widthPixels * 1), 0, metrics.widthPixels, hMapBkg);
		        ImageView imgCharts = (ImageView)rootView.findViewById(R.id.WELCOME_CHAR);
		        imgCharts.setImageBitmap(mapBkg);
				
				tvTitle.setText( getString(R.string.login_hi, mName) );
				
				Typeface tf300 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
				Typeface tf400 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");
				
				tvTitle.setTypeface(tf300);
				tvTitle2.setTypeface(tf300);
				tvSubtext.setTypeface(tf400);
				etPassword.setTypeface(tf300);
				btGetStarted.setTypeface(tf400);
	            return rootView;
	        }		

		@Override
		public void onResume() {
			super.onResume();
			// The layout is hidden just before each handoff to the host, so making it visible here
			// restores the form when the fragment resumes.
			llLayout.setVisibility(View.VISIBLE);
		}		
		
    private void singIn( final String email, final String passwd){

    	
        AsyncTask<str_auth, Void, str_auth> wTask = new AsyncTask<str_auth, Void, str_auth>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPostExecute reverses both visibility changes and stops the animation.
				llContent.setVisibility(View.GONE);
				llWait.setVisibility(View.VISIBLE);
		        mAnimWrite.start();	
		        			
			}

			@Override
			protected str_auth doInBackground(str_auth... wParams) {
				str_auth result = null;
				                
                try {
                	// Runs on the worker thread. The udid is null until a successful sign-in has
                	// stored one, and that null is passed on as is. Any exception leaves result
                	// null.
                	SharedPreferences settings     =  getActivity().getSharedPreferences( "zenvoTra", Activity.MODE_PRIVATE );
                	String udid = settings.getString( "udid", null );                	
                	result = ApiServer.signin(email, passwd, udid, getActivity() );
                } catch ( Exception e) { e.printStackTrace();}				
				return result;
			}
			
			@Override
    		protected void onPostExecute(str_auth result) {
				super.onPostExecute(result);
				
				// A detached fragment has no activity, so all view updates and callbacks are
				// skipped.
				if( getActivity() == null || getActivity().isFinishing()) return;
				
		        	llContent.setVisibility(View.VISIBLE);
					llWait.setVisibility(View.GONE);
		            mAnimWrite.stop();	    					
				// Null means the call threw or returned nothing; the form is already back, so the
				// user can try again.
				if( result == null) Log.e("result", "internet error");
				else{
					switch( result.getCode()){
					case 0:
						// keep the first udid received
						SharedPreferences settings     =  getActivity().getSharedPreferences( "zenvoTra", Activity.MODE_PRIVATE );
                        String udid = settings.getString( "udid", null );
                        // Only the first udid from a successful sign-in is saved and later ones
                        // are ignored; commit writes synchronously before the host is told.
                        if( udid == null ) {
	                        SharedPreferences.Editor editor = settings.edit();
	                        editor.putString("udid", result.getUdid());
	                        editor.commit();
                        }
                        
                        
                        llLayout.setVisibility(View.INVISIBLE);						
						mFragmentInterface.onOK( result.getToken(), passwd ); 
						
						break;
					case 1:
					case 3:
					case 4:
					case 5:
					// Codes 1, 3, 4 and 5 share the default branch and are only logged; case 2,
					// listed after default, still matches its own value.
					default:
						Log.e("result", "code = " + result.getCode());
						break;		
					case 2: 
						llLayout.setVisibility(View.INVISIBLE);
						mFragmentInterface.onError(); 
						break;
							
					}
				}	    				
  			}
        }.execute();
    }
        
}
