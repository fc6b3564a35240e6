/*
 * Entry activity for signing in and signing up. When a token is already stored in the "zenvoTra"
 * preferences, it forwards straight to ActivityMain; otherwise it hosts a chain of fragments in
 * the LOGIN_FRAGMENT container. The welcome screen is the root and is not put on the back stack.
 * Every later screen (sign-in, forgotten-password sign-in, code entry, new password, registration,
 * name entry) replaces the one before it and adds a back-stack entry. Each fragment reports
 * through a callback created here, which opens the next screen and captures the email, name and
 * password that the last step stores. Successful flows write the account keys, start ActivityMain
 * and finish this activity.
 */
package com.zenvotra.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.zenvotra.vpn.fragment.FragmentActivate;
import com.zenvotra.vpn.fragment.FragmentChangePassword;
import com.zenvotra.vpn.fragment.FragmentEnteringFirstLastName;
import com.zenvotra.vpn.fragment.FragmentRegistration;
import com.zenvotra.vpn.fragment.FragmentSignIn;
import com.zenvotra.vpn.fragment.FragmentSignInForgot;
import com.zenvotra.vpn.fragment.FragmentWelcome;

import io.fabric.sdk.android.Fabric;

public class ActivityAuth extends AppCompatActivity {
	
	/**
	 * moveHome sets this to true only when more than one back-stack entry is being popped, and
	 * resets it to false as soon as popping ends.
	 */
	public static boolean sDisableFragmentAnimations = false;
	
	/**
	 * fragmentActivate and fragmentEnteringFirstLastName are assigned inside listeners, and
	 * fragmentActivate is shown again when the user comes back from the new-password screen.
	 */
	private FragmentWelcome             fragmentWelcome;
	private FragmentEnteringFirstLastName
	            fragmentEnteringFirstLastName;
	private FragmentActivate            fragmentActivate;
	private FragmentChangePassword      fragmentChangePassword;
	
	
	
	/**
	 * Either forwards a logged-in user or builds the welcome screen. Any stored non-null token
	 * counts as logged in, and nothing here checks it against the server.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// The screens' listeners and emails are handed over in code only, so the system is not let
		// restore the fragments; each start begins at the welcome screen.
		super.onCreate(null);
		Fabric.with(this, new Crashlytics());
		
		setContentView(R.layout.activity_auth);

		Log.d("MyLogs", "ActivityAuth");
		
		/* Проверяем авторизован ли пользователь или нет */
		SharedPreferences sPref = getSharedPreferences("zenvoTra", MODE_PRIVATE);
		// The early return keeps the window flags, the logo and the welcome fragment from being
		// set up on an activity that is already finishing.
		if (sPref.getString("token", null) != null) {
			startActivity(new Intent(getApplicationContext(), ActivityMain.class));
			
			/* Закрываем текущее Activity */
			finish();
			return;
		}

        // API 19 and above get a translucent status bar that the layout draws under; older
        // versions lack that flag, so the window goes fullscreen instead.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		
		// Tapping the floating logo returns to the welcome screen from any depth of the flow.
		ImageView logo = (ImageView) findViewById(R.id.AUTH_LOGO_ICON);
		logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.levetation));
		logo.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 moveHome();
             }
         });
		 
		 
		 
		/* Показываем пользователю приветственный экран */
		fragmentWelcome = FragmentWelcome.newInstace(new FragmentWelcome.FragmentInterface() {
			/* Обработчик событий фрагмента */
			@Override public void onNewUser (String email) {
				registration(email);
			}
			@Override public void onExistUser (String email, String name) {
				existUser(email, name);
			}
		});
		
		// Because this is added without addToBackStack, the welcome screen stays as the base that
		// popping returns to; enter animation 0 makes it appear without animating.
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(0, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
			.replace(R.id.LOGIN_FRAGMENT, fragmentWelcome, "welcome")
			.commitAllowingStateLoss();
	}

    /**
     * Leaves only the welcome screen. A pop with a null name and the inclusive flag removes every
     * back-stack entry. Example: welcome, SignIn, SignInForgot gives a count of 2, so the flag is
     * raised before popping.
     */
    private void moveHome() {
        int backEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backEntryCount > 1) {
            sDisableFragmentAnimations = true;
        }
        for (int i = 0; i < backEntryCount; i++) {
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Reset unconditionally, so the flag is false afterwards whether or not it was raised.
        sDisableFragmentAnimations = false;
    }
	
	/**
	 * Shows the password screen for an email the server already knows. Success stores the session.
	 * A failed attempt swaps in a screen that also offers password recovery.
	 */
	private void existUser (final String email, final String name) {
		/* Экран ввода пароля */
		final FragmentSignIn fragmentSignIn = FragmentSignIn.newInstace(email,
			name, new FragmentSignIn.FragmentInterface() {
			/* Обработчик событий фрагмента */
			@Override
			public void onOK (String token, String passwd) {
				/* Сохраняем настройки аккаунта */
				SharedPreferences.Editor editor = getSharedPreferences(
						"zenvoTra", MODE_PRIVATE).edit();
				editor.putString("token", token);
				editor.putString("email", email);
				editor.putString("name", name);
				// Only direct password sign-in and registration write the password; the
				// forgotten-password sign-in and the reset flow do not write it.
				editor.putString("password", passwd);
				editor.commit();
				
				/* Переходим к главному Activity */
				Intent intent = new Intent(getApplicationContext(),
					ActivityMain.class);
				intent.setAction("FIRST_START");
                // The defaults are committed before ActivityMain starts. Together with the
                // FIRST_START action they mark a fresh login.
                setDataInFirstRunState();
				startActivity(intent);
				
				/* Закрываем текущее Activity */
				finish();
			}
			
			@Override
			public void onError () {
				// Each onError call builds a new instance and adds another back-stack entry over
				// the SignIn screen.
				final FragmentSignInForgot fragmentSignInForgot
					= FragmentSignInForgot.newInstace(email, name,
					new FragmentSignInForgot.FragmentInterface() {
					/* Обработчик событий фрагмента */
					@Override
					public void onOK (String token) {
						/* Сохраняем настройки аккаунта */
						SharedPreferences.Editor editor
							= getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
						editor.putString("token", token);
						editor.putString("email", email);
						editor.putString("name", name);
						editor.commit();
						
						/* Переходим к главному Activity */
						Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
						intent.setAction("FIRST_START");
                        setDataInFirstRunState();
						startActivity(intent);
						
						/* Закрываем текущее Activity */
						finish();
					}
					// The email and name the fragment reports shadow the captured ones, and they
					// are what the recovery flow receives.
					@Override
					public void onForgot (String email, String name) {
						recoveryPassword(email, name);
					}
				});

				getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
					.replace(R.id.LOGIN_FRAGMENT, fragmentSignInForgot,
						"SignInForgot").addToBackStack(null)
					.commitAllowingStateLoss();
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
			.replace(R.id.LOGIN_FRAGMENT, fragmentSignIn, "SignIn")
			.addToBackStack(null)
			.commitAllowingStateLoss();
	}
	
	/**
	 * The code-entry screen yields a token, which is handed to the new-password screen.
	 * fragmentActivate is a field because the new-password callback, created inside its listener,
	 * must reach it.
	 */
	private void recoveryPassword (final String email, final String name) {
		/* Экран ввода кода для восстановления пароля */
		fragmentActivate = FragmentActivate.newInstace(email, name,
			new FragmentActivate.FragmentInterface() {
			/* Обработчик событий фрагмента */
			@Override public void onOK (String token) {
				fragmentChangePassword =
					FragmentChangePassword.newInstace(email,
					name, token, new FragmentChangePassword.FragmentInterface() {
					
					/* Событие успешной смены пароля */
					@Override
					public void onOK () {
						// A successful reset stores only the email and name. No token is written,
						// and ActivityMain starts without the FIRST_START action or the first-run
						// defaults.
						SharedPreferences.Editor editor = getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
						editor.putString("email", email);
						editor.putString("name", name);
						editor.commit();
						
						startActivity(new Intent(getApplicationContext(), ActivityMain.class));
						
						/* Закрываем текущее Activity */
						finish();
					}
					
					/* Событие нажатия на кнопку назад */
					@Override public void onBack () {
						// Going back clears the entered code and shows the same code-entry
						// instance again as a new back-stack entry rather than popping, so the
						// stack grows by one each time.
						fragmentActivate.clearCode();
						/* Возвращаемся к экрану ввода кода */
						getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
							.replace(R.id.LOGIN_FRAGMENT, fragmentActivate, "Activate")
							.addToBackStack(null)
							.commitAllowingStateLoss();
					}
				});
				
				/* Показываем экран смены пароля */
				getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
					.replace(R.id.LOGIN_FRAGMENT, fragmentChangePassword, "ChangePassword")
					.addToBackStack(null)
					.commitAllowingStateLoss();
			}
		});
		
		/* Показываем экран сброса пароля */
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
			.replace(R.id.LOGIN_FRAGMENT, fragmentActivate, "Activate")
			.addToBackStack(null)
			.commitAllowingStateLoss();
	}
	
	/**
	 * Registration spans two screens. The first takes a password for the email; the second takes
	 * the name and yields the token. The account is then stored exactly as for a password sign-in.
	 */
	private void registration (final String email) {
		/* Экран регистрации */
		FragmentRegistration fragmentRegistration
			= FragmentRegistration.newInstace(email, new FragmentRegistration.FragmentInterface() {
			/* Обработчик событий фрагмента */
			@Override
			public void onNext (String email, String passwd) {
				/* Экран ввода имени и фамилии */
				fragmentEnteringFirstLastName = FragmentEnteringFirstLastName.newInstace(email,
					passwd, new FragmentEnteringFirstLastName.FragmentInterface() {
					/* Обработчик событий фрагмента */
					@Override
					public void onOK (String token, String name) {
						/* Сохраняем настройки аккаунта */
						SharedPreferences.Editor editor = getSharedPreferences("zenvoTra",
							MODE_PRIVATE).edit();
						editor.putString("token", token);
						editor.putString("email", email);
						editor.putString("name", name);
						editor.putString("password", passwd);
						editor.commit();
						
						/* Переходим к главному Activity */
						Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
						intent.setAction("FIRST_START");
                        setDataInFirstRunState();
						startActivity(intent);
						
						/* Закрываем текущее Activity */
						finish();
					}
				});
				
				/* Показываем ввод имени и фамилии */
				getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
					.replace(R.id.LOGIN_FRAGMENT, fragmentEnteringFirstLastName,
						"EnteringFirstLastName")
					.addToBackStack(null).commitAllowingStateLoss();
			}
			
			// Registration is opened only from the welcome screen, so popping its entry returns
			// there.
			@Override
			public void onCancel () {
				/* Закрываем экран регистрации */
				getSupportFragmentManager().popBackStack();
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
			.replace(R.id.LOGIN_FRAGMENT, fragmentRegistration, "registration")
			.addToBackStack(null)
			.commitAllowingStateLoss();
	}
	
	/**
	 * Метод служит для обработки нажатия на кнопку "Назад"
	 */
	@Override
	public void onBackPressed () {
		// The superclass pops one back-stack entry when there is one, but finish follows
		// regardless, so Back always closes the whole activity instead of stepping to the previous
		// screen.
		super.onBackPressed();
		
		/* Закрываем текущее Activity */
		this.finish();
	}



    /**
     * Writes the default feature switches, all true, for a fresh login. commit is synchronous, so
     * the values are written before the caller starts ActivityMain.
     */
    private void setDataInFirstRunState(){
        SharedPreferences.Editor prefEditor;
        prefEditor = this.getSharedPreferences("zenvoTra", MODE_PRIVATE).edit();
        prefEditor.putBoolean("connect_on_start", true);
        prefEditor.putBoolean("bandWidthSaver", true);
        prefEditor.putBoolean("blockAnalytics", true);
        prefEditor.putBoolean("firewall", true);
        prefEditor.putBoolean("trackingProtection", true);
        prefEditor.putBoolean("connect_on_start", true);
        prefEditor.commit();
    }
}
