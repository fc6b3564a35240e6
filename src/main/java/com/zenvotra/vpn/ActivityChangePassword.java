/*
 * Lets a signed-in user set a new password. The two fields are checked locally, then the password
 * is sent with the stored token by a background task that swaps the form for a spinner while it
 * runs. Code 0 saves the new password in the "zenvoTra" preferences and opens ActivityDone with
 * title and subtitle extras; an exception shows an error toast. The activity finishes whenever it
 * pauses, and a result that arrives after that is dropped.
 */
package com.zenvotra.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotra.vpn.function.ApiServer;
import com.zenvotra.vpn.function.Utils;

public class ActivityChangePassword extends AppCompatActivity {
	
	/* Переменные для работы анимации виджета ProgressView */
	private AnimationDrawable    mAnimWrite;
	/**
	 * llWait and svContent are toggled against each other: the wait panel is visible while a
	 * request runs, and the form is visible otherwise.
	 */
	private LinearLayout llWait;
	private ImageView    ivProgress;
	private LinearLayout llMain;
	private ScrollView   svContent;

	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);
		
		setContentView(R.layout.activity_change_password);
		
		/* Запрещаем изменение ориентации экрана */
		if (getResources().getBoolean(R.bool.phone))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		/* Устанавливаем шрифты */
		Typeface opensans300 = Typeface.createFromAsset(getAssets(), "fonts/opensans300.otf");
		Typeface opensans400 = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
		
		/* Находим все Views */
		llMain = (LinearLayout) findViewById(R.id.LAYOUT);
		TextView  mTitle      = (TextView) findViewById(R.id.CHANGE_PASSWORD_AB_TITLE);
		ImageView mClose      = (ImageView) findViewById(R.id.CHANGE_PASSWORD_AB_CLOSE);
		TextView  mSubtitle   = (TextView) findViewById(R.id.CHANGE_PASSWORD_SUBTITLE);
		final EditText  etPassword  = (EditText) findViewById(R.id.CHANGE_PASSWORD_PASSWORD);
		final EditText  etConfirm   = (EditText) findViewById(R.id.CHANGE_PASSWORD_CONFIRM);
		Button    bOk         = (Button) findViewById(R.id.CHANGE_PASSWORD_OK);
		svContent = (ScrollView) findViewById(R.id.CHANGE_PASSWORD_CONTENT);
		llWait = (LinearLayout) findViewById(R.id.CHANGE_PASSWORD_WAIT);
		ivProgress = (ImageView) findViewById(R.id.CHANGE_PASSWORD_PROGRESS);
		ivProgress.setImageResource(R.drawable.loading);
		// The cast requires the loading drawable to be an animation list; its animation is started
		// and stopped around each request.
		mAnimWrite = (AnimationDrawable)ivProgress.getDrawable();
		
		LinearLayout tSwap = (LinearLayout) findViewById(R.id.CHANGE_PASSWORD_STATUS);
		
		/* Устанавливаем шрифты в Views */
		mTitle.setTypeface(opensans400);
		mSubtitle.setTypeface(opensans400);
		etPassword.setTypeface(opensans300);
		etConfirm.setTypeface(opensans300);
		bOk.setTypeface(opensans400);
		
		/* Вычисляем величину системных панелей */
		Utils.getNavigationBarHeight(this,
			getResources().getConfiguration().orientation);
		// size.y becomes the bottom margin of the OK button so it sits above the navigation bar,
		// and the tSwap spacer takes the status bar height.
		Point size         = Utils.getNavigationBarSize(this);
		int  nHeightStatus = Utils.getStatusBarHeight(this, getResources());
		
		/* Устанавливаем отступ снизу, чтобы не перекрывать полоску навигации ОС */
		((LinearLayout.LayoutParams) bOk.getLayoutParams()).setMargins(0, 0, 0, size.y);
		
		/* Относительно статус-бара отрегулируем размеры */
		tSwap.getLayoutParams().height = nHeightStatus;
		
		/* Событие нажатия на кнопку закрытия окна */
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
			}
		});
		
		/* Обработка нажатия на кнопку Ок */
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				String passwd  = etPassword.getText().toString();
				String confirm = etConfirm.getText().toString();
				
				// The checks run in order and stop at the first failure. An empty password shakes
				// that field, an empty confirmation shakes its own field, and a mismatch shakes
				// both. Example: "abc" and "abd" shake both fields.
				if (passwd.length() == 0) {
					Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.shake);
					etPassword.startAnimation(shake);
				} else if (confirm.length() == 0) {
					Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.shake);
					etConfirm.startAnimation(shake);
				} else if (!passwd.equals(confirm)) {
					Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.shake);
					etPassword.startAnimation(shake);
					etConfirm.startAnimation(shake);
				} else {
					/* Прячем экранную клавиатуру */
					InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etConfirm.getWindowToken(), 0);
					
					/* Меняем пароль */
					changePassword(passwd);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Because the activity finishes on every pause, leaving the screen closes it, and so does
		// opening ActivityDone. If the user leaves mid-request, the isFinishing check drops the
		// reply, so a change the server accepted is not saved locally.
		finish();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the portrait or landscape variant of the background for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            llMain.setBackgroundResource(R.drawable.background_main_green_scale);
        else
            llMain.setBackgroundResource(R.drawable.background_main_green_scale_land);
    }

	/**
	 * doInBackground reads the token and calls the server off the main thread; onPreExecute and
	 * onPostExecute run on the main thread, so only they touch views.
	 */
	private void changePassword (final String passwd) {
		new AsyncTask<Integer, Void, Integer>() {
			@Override
			protected void onPreExecute () {
				super.onPreExecute();
				svContent.setVisibility(View.GONE);
				llWait.setVisibility(View.VISIBLE);
				mAnimWrite.start();
			}
			
			@Override
			protected Integer doInBackground (Integer... params) {
				try {
					SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
					return ApiServer.passwd(sPref.getString("token", null),
						passwd, getApplicationContext()).getCode();
				} catch (Exception e) {
					// Any exception from the call is folded into -1, the only code that shows a
					// toast.
					return -1;
				}
			}
			
			@Override
			protected void onPostExecute (Integer integer) {
				super.onPostExecute(integer);
				
				/* Проверяем, не закрывается ли Activity */
				if (isFinishing())
					return;
				
				svContent.setVisibility(View.VISIBLE);
				llWait.setVisibility(View.GONE);
				mAnimWrite.stop();
				
				// Codes other than -1 and 0 just restore the form with no message.
				switch (integer) {
					case -1:
						Toast.makeText(getApplicationContext(),
							getString(R.string.error_ie),
							Toast.LENGTH_SHORT).show();
						break;
					case 0:
						/* Сохраняем новый пароль в настройках */
						SharedPreferences.Editor editor
							= getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
						// Written only after code 0, so the saved value follows a password the
						// server accepted.
						editor.putString("password", passwd);
						editor.commit();
						
						/* Переходим к окну завершения операции */
						Intent intent = new Intent(getApplicationContext(), ActivityDone.class);
						intent.putExtra("title", getString(R.string.change_password_title));
						intent.putExtra("subtitle", getString(R.string.change_password_done));
						startActivity(intent);
						finish();
						break;
				}
			}
		}.execute();
	}
}
