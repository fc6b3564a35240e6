/*
 * Keeps one shared client that drives an OpenVPN service through Android Messengers, and turns the
 * service's replies into OpenVPNStateListener callbacks. init must run first: it stores the
 * context and service Intent, starts the service, and binds with a ServiceConnection. That
 * connection's callback sets globalSender, registers a ServiceMessagesReciever for pushed state
 * changes, and then queries the current state. Commands such as connect, disconnect, kill, logout
 * and quit are Bundles that carry one action key set to true and are sent through globalSender.
 * globalSender, isBinded and serviceConnectionListener are shared state that unbind and the binder
 * checks rely on.
 */
package com.zenvotra.vpn.function.VPN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zenvotra.vpn.R;
import com.zenvotra.vpn.classes.DataRunnable;

import de.blinkt.openvpn.core.OpenVPNService;

public class VPNServiceManager{
    static VPNServiceManager instance;

    /**
     * The manager is created on the first call, and every later call returns that same object, so
     * any state set through one caller is seen by all callers.
     */
    public static VPNServiceManager getInstance(){
        if (instance == null){
            Log.d("MyLogs", "Instance null");
            instance = new VPNServiceManager();
        }
        Log.d("MyLogs", "Instance return");
        return instance;
    }
    String TAG = "VPNServiceManager";
    /**
     * Sent as "UUID" in every action message built by genMessage(String).
     */
    String currentProfileUUID = "";
    Context ctx;
    private boolean establishConnectAfterBind = false;
    public boolean isBinded = false;

    boolean isServiceRunning = false;
    ServiceConnection serviceConnectionListener;
    Messenger globalSender = null;
    Messenger globalReciever = null;
    public static final int CONNECT = 0;
    public static final int DISCONNECT = 1;
    public static final int VPN_NEW_CONNECTED = 2;
    public static final int VPN_DISCONNECTED = 3;
    public static final int VPN_CONNECTING = 4;
    public static final int VPN_ALREADY_CONNECTED = 5;
    public static final int VPN_SERVICE_UNBINDED = 6;
    public static final int INTERNET_LOSED = 7;
    public static final int SERVICE_STARTED_FROM_BOOT_LOADER = 8;

    boolean connectionLosed = false;
    Handler internetConnection;

    int timesToReconnect = 0;

    String currentVPNServerIp;

    /**
     * Binding uses flags 0, which lacks BIND_AUTO_CREATE, so the bind only connects while the
     * service already exists; that is why startService is called before bindService.
     * unbindAfterConnect drops the binding once the first state reply has been handled, and rebind
     * forces a new bind even when the current binder still answers.
     */
    public void init(Activity ctx, Intent serviceVPN, String activeProfileUUID, boolean establishConnectAfterBind, boolean unbindAfterConnect, boolean rebind){
        Log.d("MyLogs", "init");
        this.ctx = ctx;
        this.serviceVPN = serviceVPN;
        this.establishConnectAfterBind = establishConnectAfterBind;

        Log.d("MyLogs", "1UUID - " + activeProfileUUID);
        currentProfileUUID = activeProfileUUID;

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Records whether an OpenVPNService instance is already running by comparing its class
        // name against each running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OpenVPNService.class.getName().equals(service.service.getClassName())) {
                Log.d("MyLogs", "FOUND");
                isServiceRunning = true;
                break;
            }
        }

        Log.d("MyLogs", "1Start Service");
        ctx.startService(serviceVPN);
        // A live binding keeps the listener it was bound with, so unbind can still release it.
        final ServiceConnection boundListener = serviceConnectionListener;
        // A fresh listener is built on every init call, and it captures this call's arguments for
        // use in the state callback below.
        serviceConnectionListener = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("MyLogs", "Connect to service");
                isBinded = true;
                VPNServiceManager.this.globalSender = new Messenger(service);

                // The first message hands the service globalReciever as replyTo, so the service
                // can push state changes later without being asked.
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                b.putBoolean("setGlobalSender", true);
                msg.setData(b);
                globalReciever = new Messenger(new ServiceMessagesReciever(ctx));
                msg.replyTo = globalReciever;

                try {
                    VPNServiceManager.this.globalSender.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Runs when the service answers the getConnectionState request, with the reply
                // Message as the runnable's data.
                getConnectionState(new DataRunnable() {
                    @Override public void run() {
                        int connState = ((Message) this.getData()).getData().getInt("connectionState");
                        Log.d("TESTTESTTES", "CUR CONN STATE IS " + connState);
                        switch (connState) {
                            case VPN_NEW_CONNECTED:
                            case VPN_ALREADY_CONNECTED:{
                                if (stateListener != null) {
                                    long momentOfConnect = ((Message) this.getData()).getData().getLong("momentOfConnect");
                                    // Stores the service-reported connection moment under
                                    // "time_connect"; the disconnect methods reset it to 0.
                                    ctx.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE).edit().putLong("time_connect", momentOfConnect).apply();
                                    stateListener.onVPNConnected();
                                }
                                break;
                            }
                            case VPN_CONNECTING:
                                break;
                            case VPN_DISCONNECTED: {
                                if (stateListener != null){
                                    stateListener.onVPNDisconnected();
                                    // Auto-connect happens only when a listener is set and
                                    // establishConnectAfterBind is still true; disconnectVPN and
                                    // disconnectVPNForReconnect clear that flag.
                                    if (establishConnectAfterBind == true){
                                        connectVPN(serviceVPN);
                                    }
                                }
                            }
                                break;
                            // After a boot start, connectVPN sends the profile from serviceVPN,
                            // and init is then re-run with rebind false. Because the binder is now
                            // alive, that re-run skips bindService and restores the bound listener
                            // into serviceConnectionListener.
                            case SERVICE_STARTED_FROM_BOOT_LOADER:{
                                connectVPN(serviceVPN);
                                Log.d("MyLogs", "INIT5");
                                init(ctx, serviceVPN, activeProfileUUID,
                                        establishConnectAfterBind, false, false);
                            }
                        }
                        // Checked after every state, including VPN_CONNECTING, so the binding
                        // lasts only long enough to read one state.
                        if (unbindAfterConnect){
                            unbind();
                        }
                    }
                });
            }

            public void onServiceDisconnected(ComponentName name) {
                globalSender = null;
                isBinded = false;
            }
        };

        // Because && binds tighter than ||, this reads as (binder not alive and ctx set) or
        // rebind. When neither holds, no new bind is made.
        if (isBinderNotDead() == false && ctx != null || rebind == true) {
            Log.d("MyLogs", "3BIND SERVICE");
            ctx.getApplicationContext().bindService(serviceVPN, VPNServiceManager.this.serviceConnectionListener, 0);
        } else if (boundListener != null) {
            serviceConnectionListener = boundListener;
        }
    }

    /**
     * Handles messages that the service pushes to globalReciever, dispatching on msg.what. Every
     * case does nothing when no listener is set.
     */
    @SuppressLint("HandlerLeak") class ServiceMessagesReciever extends Handler {
        Context ctx = null;
        public ServiceMessagesReciever(Context ctx) {
            this.ctx = ctx;
            // Each new receiver replaces the manager's internetConnection Handler. Delayed checks
            // posted on an older Handler are not cleared by a later removeCallbacksAndMessages
            // call.
            VPNServiceManager.this.internetConnection = new Handler();
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case VPN_NEW_CONNECTED:
                    if (stateListener != null) {
                        stateListener.onNewVPNNewConnect();
                        // The reconnect counter resets only on a fresh connect, and only when a
                        // listener is attached.
                        timesToReconnect = 0;
                    }
                    break;
                case VPN_DISCONNECTED:
                    if (stateListener != null) {
                        stateListener.onVPNDisconnected();
                    }
                    break;
                case VPN_CONNECTING:
                    if (stateListener != null) {
                        stateListener.onVPNConnecting();
                    }
                    break;
                case VPN_ALREADY_CONNECTED:
                    if (stateListener != null) {
                        stateListener.onVPNConnected();
                    }
                    break;
                case VPN_SERVICE_UNBINDED:
                    if (stateListener != null) {
                        stateListener.onVPNServiceUnbinded();
                    }
                    break;
                case INTERNET_LOSED:
                    if (stateListener != null) {
                        Log.d("MyLogs", "LOOSE CONN");
                        // The loss is shown first as connecting, and internetLosed is called only
                        // if the delayed check still finds no usable network.
                        stateListener.onVPNConnecting();
                        // Clears any pending check, so a burst of INTERNET_LOSED messages yields
                        // one check timepost ms after the last one.
                        internetConnection.removeCallbacksAndMessages(null);
                        // Re-check connectivity after a delay before reporting the internet as lost
                        internetConnection.postDelayed(new Runnable() {
                            @Override public void run() {
                                Log.d("MyLogs", "connectionLosed - true");
                                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                // An active Wi-Fi or mobile network counts as recovered and only
                                // logs. A null network, or any other network type, reports
                                // internetLosed. For example, an ethernet network would still
                                // trigger internetLosed.
                                if (activeNetwork != null) {
                                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                        Log.d("MyLogs", "TO WIFI");
                                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                                        Log.d("MyLogs", "TO MOBILE");
                                    } else {
                                        Log.d("MyLogs", "NOT CONNECTED 1");
                                        stateListener.internetLosed();
                                    }
                                } else {
                                    Log.d("MyLogs", "NOT CONNECTED 2");
                                    stateListener.internetLosed();
                                }
                            }
                        }, timepost);
                    }
                    break;
            }
        }
    }

    /**
     * Precondition: globalSender must already be set, meaning onServiceConnected has run. The
     * reply Handler is created on the calling thread's Looper, so the runnable runs on that thread
     * once for each reply message.
     */
    public void getConnectionState(DataRunnable runnable){
        Log.d("MyLogs", "getConnectionState");
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putBoolean("getConnectionState", true);
        msg.setData(b);
        msg.replyTo = new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                runnable.setData(msg);
                runnable.run();
                return false;
            }
        }));
        try {
            globalSender.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void connectVPN(Intent serviceVPN){
        Log.d("MyLogs", "connectVPN");
        this.serviceVPN = serviceVPN;

        // The extra keys are the main_package_name resource string followed by ".ARGV",
        // ".nativelib" and ".profileUUID". They must match the keys used when serviceVPN was
        // filled.
        String argvKey = ctx.getResources().getString(R.string.main_package_name) + ".ARGV";
        String[] argv = serviceVPN.getStringArrayExtra(argvKey);

        String nativelibKey = ctx.getResources().getString(R.string.main_package_name) + ".nativelib";
        String nativelib = serviceVPN.getStringExtra(nativelibKey);

        String profileUUIDKey = ctx.getResources().getString(R.string.main_package_name) + ".profileUUID";
        String profileUUID = serviceVPN.getStringExtra(profileUUIDKey);

        // When the binder is missing or dead the request is only logged, and no bind or retry is
        // started.
        if (globalSender != null && globalSender.getBinder().isBinderAlive()){
            Message msg = genConnectionMessage(argv, nativelib, profileUUID);
            try {
                globalSender.send(msg);
            }catch (RemoteException e){

            }
        } else {
            Log.d(TAG, "1globalSender not initialized");
        }
    }

    public void disconnectVPN(){
        Log.e("TESTTESTTES", "DISCONN IN CONNECTOR");
        // Clearing the flag stops a later bind callback that sees VPN_DISCONNECTED from connecting
        // again.
        establishConnectAfterBind = false;
        Message msg = genMessage("DISCONNECT_VPN");
        try {
            if (globalSender != null){
                Log.d("MyLogs", "Disconnect");
                globalSender.send(msg);
                ctx.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE).edit().putLong("time_connect", 0L).apply();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Unlike disconnectVPNForReconnect, this also drops the binding.
        unbind();
    }

    /**
     * Sends DISCONNECT_FOR_RECONNECT but keeps the binding, so the caller can send connectVPN on
     * the same globalSender afterwards. The stored connect time is reset only when the binder
     * check passes.
     */
    public void disconnectVPNForReconnect(){
        Log.d("TESTTESTTES", "DISCONN IN CONNECTOR");
        establishConnectAfterBind = false;

        if (isBinderNotDead() == true){
            Message msg = genMessage("DISCONNECT_FOR_RECONNECT");
            try {
                if (globalSender != null){
                    globalSender.send(msg);
                }
                ctx.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE).edit().putLong("time_connect", 0L).apply();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "3globalSender not initialized");
        }
    }

    /**
     * className is only logged. The message sent carries the KILL key together with the current
     * profile UUID.
     */
    public void killService(String className){
        Log.d("MyLogs", "killService " + className);
        if (globalSender != null && globalSender.getBinder().isBinderAlive()){
            Message msg = genMessage("KILL");
            try {
                Log.d("MyLogs", "instead Kill service we send DISCONNECT_VPN");
                globalSender.send(msg);
            }catch (RemoteException e){
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "4globalSender not initialized");

            Log.d("MyLogs", "4globalSender not initialized");
        }
    }

    public void logout(){
        if (globalSender != null && globalSender.getBinder().isBinderAlive()){
            Message msg = genMessage("LOGOUT");
            try {
                globalSender.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "5globalSender not initialized");
        }
        // isBinded is cleared even when unbind skipped the unbind call because the binder was
        // already dead.
        unbind();
        isBinded = false;
    }

    /**
     * Differs from logout only in the action key: this sends DISCONNECT_VPN instead of LOGOUT
     * before unbinding.
     */
    public void quit(){
        if (globalSender != null && globalSender.getBinder().isBinderAlive()){
            Message msg = genMessage("DISCONNECT_VPN");
            try {
                globalSender.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "5globalSender not initialized");
        }
        unbind();
        isBinded = false;
    }

    public void setCurrentVPNServerIp(String currentVPNServerIp){
        this.currentVPNServerIp = currentVPNServerIp;
    }

    /**
     * True only when globalSender exists, its binder reports alive, and a ping to the remote
     * process succeeds.
     */
    public boolean isBinderNotDead(){
        Log.d("MyLogs", "isBinderNotDead");
        Log.d("MyLogs", "globalSender = " + globalSender);
        if (globalSender != null){
            Log.d("MyLogs", "isBinderAlive = " + globalSender.getBinder().isBinderAlive());
            Log.d("MyLogs", "pingBinder = " + globalSender.getBinder().pingBinder());
        }

        if (globalSender != null && globalSender.getBinder().isBinderAlive() && globalSender.getBinder().pingBinder()){
            return true;
        } else {
            return false;
        }
    }

    public void establishConnectAfterBind(boolean establishConnectAfterBind){
        this.establishConnectAfterBind = establishConnectAfterBind;
    }

    /**
     * The service reads "CONNECT_VPN" as the action flag, with the profile arguments beside it
     * under "ARGV", "nativelib" and "profileUUID".
     */
    private Message genConnectionMessage(String[] argv, String nativelib, String profileUUID){
        Log.d("MyLogs", "genConnectionMessage");
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putBoolean("CONNECT_VPN", true);
        b.putStringArray("ARGV", argv);
        b.putString("nativelib", nativelib);
        b.putString("profileUUID", profileUUID);
        msg.setData(b);
        return msg;
    }

    /**
     * Message.obtain takes a Message from the platform pool. Each call therefore gives a separate
     * Message that must be sent only once.
     */
    private Message genMessage(String action){
        Log.d("MyLogs", "genMessage");
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putBoolean(action, true);
        b.putString("UUID", currentProfileUUID);
        msg.setData(b);
        return  msg;
    }

    /**
     * Carries "ip" in place of the profile UUID.
     */
    private Message genMessage(String action, String ip){
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putBoolean(action, true);
        b.putString("ip", ip);
        msg.setData(b);
        return  msg;
    }

    /**
     * Unbinds only when a context exists, the remote binder still responds and a bind has
     * completed. Clearing globalSender afterwards makes isBinderNotDead return false, so a later
     * init binds again. Exceptions from unbindService are caught and printed.
     */
    public void unbind(){
        Log.d("MyLogs", "unbind");
        if (ctx != null && isBinderNotDead() && isBinded){
            try{
                Log.d("MyLogs", "inbind() UNBIND");
                // Uses the application context because bindService in init was called on that same
                // context.
                ctx.getApplicationContext().unbindService(serviceConnectionListener);
                globalSender = null;
                isBinded = false;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    Intent serviceVPN;


    private OpenVPNStateListener stateListener;
    public void setOpenVPNStateListener(OpenVPNStateListener stateListener){
        Log.d("MyLogs", "setOpenVPNStateListener");
        this.stateListener = stateListener;
    }
    /**
     * The delay, in milliseconds, before rechecking connectivity after INTERNET_LOSED: 4000 means
     * four seconds.
     */
    static final int timepost = 4000;
}
