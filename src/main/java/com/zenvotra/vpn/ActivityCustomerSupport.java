/*
 * Sends a support message. The subject and the body are checked for emptiness, then posted with
 * the stored token by a background task that replaces the form with a spinner while it runs. Code
 * 0 opens ActivityDone with the support title and subtitle; an exception shows an error toast; any
 * other code just brings the form back. The screen finishes on every pause, so a reply that
 * arrives after the user leaves is ignored.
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
import android.util.TypedValue;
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

public class ActivityCustomerSupport extends AppCompatActivity {
	
	/* Переменные для работы анимации виджета ProgressView */
	private AnimationDrawable  mAnimWrite;
	private LinearLayout llMain;
	/**
	 * llWait and svContent swap visibility: the wait panel shows while a request runs, and the
	 * form shows otherwise.
	 */
	private LinearLayout llWait;
	private ImageView    ivProgress;
	private ScrollView   svContent;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.enter_main_activity, R.anim.exit_main);
		
		setContentView(R.layout.activity_customer_support);
		
		/* Запрещаем изменение ориентации экрана */
		if (getResources().getBoolean(R.bool.phone))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		/* Устанавливаем шрифты */
		Typeface opensans300 = Typeface.createFromAsset(getAssets(), "fonts/opensans300.otf");
		Typeface opensans400 = Typeface.createFromAsset(getAssets(), "fonts/opensans400.otf");
		
		/* Находим все Views */
		llMain = (LinearLayout) findViewById(R.id.LAYOUT);
		TextView  mTitle     = (TextView) findViewById(R.id.SUPPORT_AB_TITLE);
		ImageView mClose     = (ImageView) findViewById(R.id.SUPPORT_AB_CLOSE);
		TextView  mSubtitle  = (TextView) findViewById(R.id.SUPPORT_SUBTITLE);
		final EditText  etSubject  = (EditText) findViewById(R.id.SUPPORT_SUBJECT);
		final EditText  etMessage  = (EditText) findViewById(R.id.SUPPORT_MESSAGE);
		Button    bSend      = (Button) findViewById(R.id.SUPPORT_SEND);
		svContent = (ScrollView) findViewById(R.id.SUPPORT_CONTENT);
		llWait = (LinearLayout) findViewById(R.id.SUPPORT_WAIT);
		ivProgress = (ImageView) findViewById(R.id.SUPPORT_PROGRESS);
		ivProgress.setImageResource(R.drawable.loading);
		// The cast requires the loading drawable to be an animation list; it runs only while a
		// request is pending.
		mAnimWrite = (AnimationDrawable)ivProgress.getDrawable();
		
		LinearLayout tSwap = (LinearLayout) findViewById(R.id.SUPPORT_STATUS);
		
		/* Устанавливаем шрифты в Views */
		mTitle.setTypeface(opensans400);
		mSubtitle.setTypeface(opensans400);
		etMessage.setTypeface(opensans300);
		etSubject.setTypeface(opensans300);
		bSend.setTypeface(opensans400);
		
		/* Вычисляем величину системных панелей */
		Utils.getNavigationBarHeight(this,
			getResources().getConfiguration().orientation);
		// The bottom margin is the navigation bar height plus 16dp. applyDimension returns a
		// float, which the cast truncates. Example: at density 2.0, 16dp is 32px, so a 96px bar
		// gives a margin of 128px.
		Point size = Utils.getNavigationBarSize(this);
		int   nHeightStatus = Utils.getStatusBarHeight(this, getResources());
		
		/* Устанавливаем отступ снизу, чтобы не перекрывать полоску навигации ОС */
		((LinearLayout.LayoutParams)bSend.getLayoutParams())
			.setMargins(0, 0, 0, size.y + (int)TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics()));
		
		/* Относительно статус-бара отрегулируем размеры */
		tSwap.getLayoutParams().height = nHeightStatus;
		
		/* Событие нажатия на кнопку закрытия окна */
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
			}
		});
		
		/* Обработка нажатия на кнопку отправки */
		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				String subject = etSubject.getText().toString();
				String message = etMessage.getText().toString();
				
				// The subject is checked before the message, so with both empty only the subject
				// shakes. Text of only spaces counts as filled.
				if (subject.equals("")) {
					Animation shake = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.shake);
					etSubject.startAnimation(shake);
				} else if (message.equals("")) {
					Animation shake = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.shake);
					etMessage.startAnimation(shake);
				} else {
					/* Прячем экранную клавиатуру */
					InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
					
					/* Отправляем сообщение на сервер */
					appFeedback(subject, message);
				}
			}
		});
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
	 * The token lookup and the server call run in doInBackground off the main thread; the view
	 * changes run in onPreExecute and onPostExecute on the main thread.
	 */
	private void appFeedback (final String subject, final String emailText) {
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
					SharedPreferences preferences = getSharedPreferences(
						"zenvoTra", MODE_PRIVATE);
					return ApiServer.app_feedback(preferences.getString("token", null),
						subject, emailText, getApplicationContext()).getCode();
				} catch (Exception e) {
					// Any exception from the call becomes -1, which shows the error toast.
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
				
				// Codes other than -1 and 0 restore the form silently, keeping what the user
				// typed.
				switch (integer) {
					case -1:
						Toast.makeText(getApplicationContext(),
							getString(R.string.error_ie),
							Toast.LENGTH_SHORT).show();
						break;
					case 0:
						/* Переходим к окну завершения операции */
						Intent intent = new Intent(getApplicationContext(), ActivityDone.class);
						intent.putExtra("title", getString(R.string.support_title));
						intent.putExtra("subtitle", getString(R.string.support_done));
						startActivity(intent);
						finish();
						break;
				}
			}
		}.execute();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause closes the screen whenever the user leaves it, including when
        // ActivityDone opens after a successful send.
        finish();
    }
}
