/*
 * Wraps each server call in one static method. Each method joins a base URL string resource with a
 * per-call path resource, fills a JSONObject body, sends it through HttpRest.POST and maps the
 * reply text into the matching str_ class with Gson. No state is kept between calls, since every
 * method creates its own HttpRest and Gson. Errors from the URI, the JSON or the network propagate
 * to the caller as exceptions, and the network I/O runs on the calling thread.
 */
package com.zenvotra.vpn.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.str_auth;
import com.zenvotra.vpn.classes.str_blocked_stat;
import com.zenvotra.vpn.classes.str_check;
import com.zenvotra.vpn.classes.str_generic;
import com.zenvotra.vpn.classes.str_get_node;
import com.zenvotra.vpn.classes.str_google_play;
import com.zenvotra.vpn.classes.str_info;
import com.zenvotra.vpn.classes.str_notification;
import com.zenvotra.vpn.classes.str_settings;
import com.zenvotra.vpn.classes.str_tun;
import com.google.gson.Gson;

import java.net.URI;

import org.json.JSONObject;

public class ApiServer {

    /**
     * Posts only the email and maps the reply to str_check. If HttpRest returns null because the
     * response had no body, Gson's fromJson returns null, so callers of this and every other
     * method here must handle a null result.
     */
    public static str_check check(@NonNull String mail, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_check);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("email", mail);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_check o = gson.fromJson(strResult, str_check.class);
        return o;
    }

    /**
     * Sends email, passwd and udid. udid is not marked NonNull, and with Android's org.json a put
     * with a null value removes the key, so a null udid leaves the field out of the body instead
     * of sending JSON null.
     */
    public static str_auth signin(@NonNull String mail, @NonNull String password, String udid, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_signin);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("email", mail);
        jRequest.put("passwd", password);
        jRequest.put("udid", udid);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_auth o = gson.fromJson(strResult, str_auth.class);
        return o;
    }

    /**
     * code and password are each added only when non-null, so the same endpoint gets a body with
     * email alone or with either or both of the optional fields.
     */
    public static str_generic reminder(@NonNull String mail, String code, String password, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_reminder);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("email", mail);

        if (password != null) {
            jRequest.put("passwd", password);
        }

        if (code != null) {
            jRequest.put("code", code);
        }

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_generic o = gson.fromJson(strResult, str_generic.class);
        return o;
    }

    /**
     * Sends the same body as signin plus name and lastName, and maps the reply to the same
     * str_auth type, so a signup reply can be handled like a signin reply. A null udid is dropped
     * from the body, as in signin.
     */
    public static str_auth signup(@NonNull String mail, @NonNull String password, String udid, @NonNull String firstName, @NonNull String lastName, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_signup);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("email", mail);
        jRequest.put("passwd", password);
        jRequest.put("udid", udid);
        jRequest.put("name", firstName);
        jRequest.put("lastName", lastName);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_auth o = gson.fromJson(strResult, str_auth.class);
        return o;
    }


    /**
     * Along with the token and the caller's version string, a fixed "type" value of "and" is sent
     * on every call; the version is not checked here.
     */
    public static str_info info(@NonNull String token, @NonNull String version, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_info);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);
        jRequest.put("version", version);
        jRequest.put("type", "and");

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_info o = gson.fromJson(strResult, str_info.class);
        return o;
    }

    /**
     * Unlike the other calls, the URL uses the subscription base resource and the caller builds
     * the whole body, which is posted exactly as given with nothing added.
     */
    public static str_google_play googe_play(@NonNull String token, @NonNull JSONObject jRequest, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_subscription_base) + context.getString(R.string.method_goole_play);
        HttpRest httpRest = new HttpRest();

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_google_play o = gson.fromJson(strResult, str_google_play.class);
        return o;
    }

    /**
     * The location string is passed through unchanged next to the token.
     */
    public static str_get_node get_node(@NonNull String token, @NonNull String location, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_get_node);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);
        jRequest.put("location", location);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_get_node o = gson.fromJson(strResult, str_get_node.class);
        return o;
    }

    /**
     * Only the token is required; event, action and info are each added only when non-null, so a
     * call with all three null posts just the token.
     */
    public static str_notification notification(@NonNull String token, String event, String action, String info, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_notification);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);

        if (event != null) {
            jRequest.put("event", event);
        }

        if (action != null) {
            jRequest.put("action", action);
        }

        if (info != null) {
            jRequest.put("info", info);
        }

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_notification o = gson.fromJson(strResult, str_notification.class);
        return o;
    }

    /**
     * Sends the new password alongside the session token. The reply is the shared str_generic type
     * also used by reminder, app_feedback and get_turbo.
     */
    public static str_generic passwd(@NonNull String token, @NonNull String passwd, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_passwd);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);
        jRequest.put("passwd", passwd);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_generic o = gson.fromJson(strResult, str_generic.class);
        return o;
    }

    public static str_generic app_feedback(@NonNull String token, @NonNull String subject, @NonNull String text, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_app_feedback);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);
        jRequest.put("subject", subject);
        jRequest.put("text", text);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_generic o = gson.fromJson(strResult, str_generic.class);
        return o;
    }

    /**
     * The token comes from the prefs file, not from a parameter, and is written into the caller's
     * jRequest, so this call changes the caller's object. If no token is stored, getString returns
     * null and put removes any "token" key already in jRequest.
     */
    public static str_settings settings(JSONObject jRequest, Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_settings);
        HttpRest httpRest = new HttpRest();

        // Same "zenvoTra" prefs file the broadcast receivers read and write.
        SharedPreferences pref = context.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        jRequest.put("token", token);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_settings o = gson.fromJson(strResult, str_settings.class);
        return o;
    }

    /**
     * Posts only the token and maps the reply into str_blocked_stat; the request name and the raw
     * reply text are written to the log at error level along the way.
     */
    public static str_blocked_stat blocked_stat(@NonNull String token, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_blocked_stat);
        Log.e("request", "method_blocked_stat");
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        Log.e("bstat", strResult);
        str_blocked_stat o = gson.fromJson(strResult, str_blocked_stat.class);
        return o;
    }

    /**
     * Token-only request like blocked_stat, but its reply is mapped into str_generic.
     */
    public static str_generic get_turbo(@NonNull String token, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_get_turbo);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_generic o = gson.fromJson(strResult, str_generic.class);
        return o;
    }

    /**
     * Reports device details along with the token. androidVersion and kernelVersion may be null,
     * in which case put drops those keys from the body.
     */
    public static str_tun getTun(@NonNull String token, @NonNull String phoneModel, @NonNull String buildNumber, String androidVersion, String kernelVersion, @NonNull Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_get_tun);
        HttpRest httpRest = new HttpRest();

        JSONObject jRequest = new JSONObject();
        jRequest.put("token", token);
        jRequest.put("phoneModel", phoneModel);
        jRequest.put("buildNumber", buildNumber);
        jRequest.put("androidVersion", androidVersion);
        jRequest.put("kernelVersion", kernelVersion);
        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_tun tun = gson.fromJson(strResult, str_tun.class);
        return tun;
    }

    /**
     * Uses the same endpoint resource, prefs token and reply type as settings, so for the same
     * jRequest the two methods send identical requests.
     */
    public static str_settings settings_right_menu(JSONObject jRequest, Context context) throws Exception {
        String metod = context.getString(R.string.url_user_base) + context.getString(R.string.method_settings);
        HttpRest httpRest = new HttpRest();

        SharedPreferences pref = context.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        jRequest.put("token", token);

        String strResult = httpRest.POST(new URI(metod), jRequest);

        Gson gson = new Gson();
        str_settings o = gson.fromJson(strResult, str_settings.class);
        return o;
    }
}
