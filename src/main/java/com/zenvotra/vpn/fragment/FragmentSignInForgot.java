/*
 * Shows the password step again after a rejected password, with a link that asks the server for a
 * password reminder. The button's handler rejects an empty field and otherwise runs singIn, which
 * reads any stored udid from the "zenvoTra" preferences and calls ApiServer.signin on a background
 * task. Code 0 keeps the first udid and passes the token to onOK, while code 2 shakes and clears
 * the field so the user stays here. The link runs reminder, which calls ApiServer.reminder for the
 * stored email and, on code 0, hands email and name to onForgot. Both tasks share the content,
 * wait and link views and the one animation.
 */
package com.zenvotra.vpn.fragment;

import android.app.Activity;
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
import com.zenvotra.vpn.classes.str_generic;
import com.zenvotra.vpn.function.ApiServer;

public class FragmentSignInForgot extends Fragment {

    /**
     * onOK receives only the session token; onForgot receives the email and name once the server
     * accepts a reminder request.
     */
    public interface FragmentInterface {
		  void onOK(String code);
		  void onForgot(String email, String name);
	  }

	  private FragmentInterface mFragmentInterface;
	  private String mEmail;
	  private String mName; 
	  
	  /**
	   * These two views are fields, unlike the titles, because the tasks' callbacks change them
	   * after onCreateView returns.
	   */
	  private EditText	etPassword;
	  private TextView	tvForgot;
	  private LinearLayout llLayout;	
		
	  private LinearLayout llContent;
	  private LinearLayout llWait;

	  private AnimationDrawable mAnimWrite;
	  private ImageView ivWait;    
			
		/**
		 * The fields are assigned directly rather than through arguments, so email, name and
		 * callback exist only on this instance.
		 */
		public static FragmentSignInForgot newInstace(String email, String name, FragmentInterface fragmentInterface){
			FragmentSignInForgot f = new FragmentSignInForgot();
			f.mFragmentInterface = fragmentInterface;
			f.mEmail = email;
			f.mName = name;
			return f;
		}	
	
		@Override
		public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
			// With the host's flag set, a zero-length anonymous Animation replaces the transition,
			// so the fragment appears or leaves at once.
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
	                    R.layout.fragment_3_error_password, container, false);
	            
				llLayout  	= (LinearLayout) rootView.findViewById(R.id.WELCOME_LAYOUT);
				etPassword = (EditText) rootView.findViewById(R.id.WELCOM_EDIT);
				TextView tvTitle   	= (TextView) rootView.findViewById(R.id.WELCOM_TITLE); 
				TextView tvTitle2   	= (TextView) rootView.findViewById(R.id.WELCOM_TITLE_2); 		
				TextView tvSubtext 	= (TextView) rootView.findViewById(R.id.WELCOM_SUBTEXT);
				tvForgot = (TextView) rootView.findViewById(R.id.WELCOME_RECOVER_PASSWORD);
				
				llContent = (LinearLayout) rootView.findViewById(R.id.WELCOM_CONTENT);
				llWait = (LinearLayout) rootView.findViewById(R.id.WELCOM_WAIT);
		        
		        ivWait = (ImageView) rootView.findViewById(R.id.WELCOM_LOADIN);
		        ivWait.setImageResource(R.drawable.loading);
		        // The cast needs the loading resource to be an AnimationDrawable; both tasks start
		        // and stop this one instance.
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
							singIn( mEmail, passwd);
						}								
					}
				});
				
				WindowManager wm = getActivity().getWindowManager();
				Display display = wm.getDefaultDisplay(); 
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);

				// The chart bitmap is cut into screen-wide slices of its full height. Here the
				// slice starts two screen widths in, so on a 1080-pixel-wide display it covers x
				// 2160 to 3239, and the bitmap must be at least 3240 pixels wide or createBitmap
				// throws.
				BitmapDrawable bkg = (BitmapDrawable) getResources().getDrawable(R.mipmap.sign_chart);
				int hMapBkg = bkg.getBitmap().getHeight();
				int hParts = metrics.heightPixels / hMapBkg;
				int wMapBkg = metrics.widthPixels;
			
				// this screen shows the third screen-wide slice of the chart
				Bitmap mapBkg = Bitmap.createBitmap(bkg.getBitmap(), (metrics.widthPixels * 2), 0, metrics.widthPixels, hMapBkg);
		        ImageView imgCharts = (ImageView)rootView.findViewById(R.id.WELCOME_CHAR);
		        imgCharts.setImageBitmap(mapBkg);
		        
				// Each click starts a new reminder task for the email given to newInstace.
				tvForgot.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						reminder();						
					}
				});		        
		        
				
				Typeface tf300 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans300.otf");
				Typeface tf400 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/opensans400.otf");
				
				tvTitle.setTypeface(tf300);
				tvTitle2.setTypeface(tf300);
				tvSubtext.setTypeface(tf400);
				etPassword.setTypeface(tf300);
				btGetStarted.setTypeface(tf400);
				tvForgot.setTypeface(tf300);
				
	            return rootView;
	        }				
		
		@Override
		public void onResume() {
			super.onResume();
			// The layout is hidden before each handoff to the host, so it is made visible again
			// when the fragment resumes.
			llLayout.setVisibility(View.VISIBLE);
		}
		
    private void singIn( final String email, final String passwd){

        AsyncTask<str_auth, Void, str_auth> wTask = new AsyncTask<str_auth, Void, str_auth>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				llContent.setVisibility(View.GONE);
				llWait.setVisibility(View.VISIBLE);
				// The recovery link is hidden while any request runs. A sign-in that ends without
				// signing in shows it again.
				tvForgot.setVisibility(View.INVISIBLE);
							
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
					tvForgot.setVisibility(View.VISIBLE);
		            mAnimWrite.stop();	    					
				// Null means the call threw or returned nothing; the form and link are already
				// back for another try.
				if( result == null) Log.e("result", "internet error");
				else{
					switch( result.getCode()){
					case 0:
						// keep the first udid received
						SharedPreferences settings     =  getActivity().getSharedPreferences( "zenvoTra", Activity.MODE_PRIVATE );
                        String udid = settings.getString( "udid", null );
                        // Only the first udid from a successful sign-in is saved; commit writes
                        // synchronously before onOK runs.
                        if( udid == null ) {
	                        SharedPreferences.Editor editor = settings.edit();
	                        editor.putString("udid", result.getUdid());
	                        editor.commit();
                        }	                    
                    
						llLayout.setVisibility(View.INVISIBLE);
						// This undoes the unconditional show above, so the link does not stay
						// visible while the host takes over.
						tvForgot.setVisibility(View.INVISIBLE);							
						mFragmentInterface.onOK( result.getToken() ); 
						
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
						// Code 2 keeps the user on this screen: the field shakes and is emptied so
						// the password can be entered again.
						Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
						etPassword.startAnimation(shake);
						etPassword.setText("");
						break;
							
					}
				}	    				
  			}
        }.execute();
    }
        				
    /**
     * The reminder is requested for mEmail, not for anything typed on this screen, and the two
     * null arguments are passed as they stand.
     */
    private void reminder(){
    	
        AsyncTask<str_generic, Void, str_generic> wTask = new AsyncTask<str_generic, Void, str_generic>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The same views as in the sign-in task are swapped, and onPostExecute restores
				// them whatever the outcome.
				llContent.setVisibility(View.GONE);
				llWait.setVisibility(View.VISIBLE);
				tvForgot.setVisibility(View.INVISIBLE);				
		        mAnimWrite.start();	    				
			}

			@Override
			protected str_generic doInBackground(str_generic... wParams) {
				str_generic result = null;
				                
                try {
                	// Runs on the worker thread; any exception leaves result null, which
                	// onPostExecute only logs.
                	result = ApiServer.reminder(mEmail, null, null, getActivity());
                } catch ( Exception e) { e.printStackTrace();}				
				return result;
			}
			
			@Override
    		protected void onPostExecute(str_generic result) {
				super.onPostExecute(result);
				
				// A detached fragment has no activity, so all view updates and callbacks are
				// skipped.
				if( getActivity() == null || getActivity().isFinishing()) return;
				
		        	llContent.setVisibility(View.VISIBLE);
					llWait.setVisibility(View.GONE);
					tvForgot.setVisibility(View.VISIBLE);
		            mAnimWrite.stop();	    					
				if( result == null) Log.e("result", "internet error");
				else{
					switch( result.getCode()){
					case 0:
						// On success the layout and link are hidden again before onForgot hands
						// the email and name to the host.
						llLayout.setVisibility(View.INVISIBLE);	
						tvForgot.setVisibility(View.INVISIBLE);							
						mFragmentInterface.onForgot( mEmail, mName ); 
						
						break;
					// Any other code is only logged, and the form returns with the link shown
					// again.
					case 1:
					case 3:
					case 4:
					case 5:
					default:
						Log.e("result", "code = " + result.getCode());
						break;		
					}
				}	    				
  			}
        }.execute();
    }	        	     
}
