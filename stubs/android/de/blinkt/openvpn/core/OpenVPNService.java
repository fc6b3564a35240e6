// Stand-in for the VPN engine's OpenVPNService (de.blinkt.openvpn): the service VPNServiceManager
// starts and binds, answering its Messenger protocol. Its tunnel is a plain stand-in: a TCP
// connection to the profile's remote host and port, retried while it fails; no tun device.
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenvotra.vpn.DummyActivity;
import com.zenvotra.vpn.function.VPN.OpenVPNStateListener;
import com.zenvotra.vpn.function.VPN.VPNServiceManager;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Unlike the engine's own OpenVPNService, which can still answer the system's VPN binding, this
 * class hands every binder request the messenger below, and it brings a tunnel up only on a
 * CONNECT_VPN message.
 */
public class OpenVPNService extends VpnService {

    static final int RETRY_MS = 2000;
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL = "vpn_status";

    // One tunnel per process, as on a device; changed on the main thread only.
    private static OpenVPNService service;
    private static Messenger client;
    private static String state = VpnStatus.DISCONNECTED;
    private static long momentOfConnect;
    private static boolean startedFromBoot;
    private static VpnProfile profile;
    private static Tunnel tunnel;

    /**
     * A binding that stands for the started state: VPNServiceManager starts the service, then binds with
     * flags 0, which attaches only to a running service; under Robolectric startService runs nothing.
     * VpnProfile.prepareIntent takes it; LOGOUT lets it go.
     */
    private static final ServiceConnection RUNNING = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) { }
        @Override public void onServiceDisconnected(ComponentName name) { }
    };

    public static void keepRunning(Context context, Intent intent) {
        context.getApplicationContext().bindService(intent, RUNNING, Context.BIND_AUTO_CREATE);
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean up = network != null && network.isConnected();
            if (!up && VpnStatus.CONNECTED.equals(state)) {
                stopTunnel();
                setState(VpnStatus.NONETWORK);
            } else if (up && VpnStatus.NONETWORK.equals(state)) {
                startTunnel();
            }
        }
    };

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b.getBoolean("setGlobalSender")) {
                client = msg.replyTo;
            } else if (b.getBoolean("getConnectionState")) {
                Message reply = Message.obtain();
                Bundle data = new Bundle();
                data.putInt("connectionState", startedFromBoot ? VPNServiceManager.SERVICE_STARTED_FROM_BOOT_LOADER
                        : OpenVPNStateListener.getStateFromString(state));
                data.putLong("momentOfConnect", momentOfConnect);
                reply.setData(data);
                startedFromBoot = false;
                send(msg.replyTo, reply);
            } else if (b.getBoolean("CONNECT_VPN")) {
                stopTunnel();
                profile = ProfileManager.get(OpenVPNService.this, b.getString("profileUUID"));
                if (profile == null) setState(VpnStatus.DISCONNECTED);
                else startTunnel();
            } else if (b.getBoolean("DISCONNECT_VPN") || b.getBoolean("DISCONNECT_FOR_RECONNECT") || b.getBoolean("KILL")) {
                stopTunnel();
                setState(VpnStatus.DISCONNECTED);
            } else if (b.getBoolean("LOGOUT")) {
                client = null;
                stopTunnel();
                setState(VpnStatus.DISCONNECTED);
                try {
                    getApplicationContext().unbindService(RUNNING);
                } catch (IllegalArgumentException notBound) {
                    // nothing held
                }
                stopSelf();
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance means the previous one and its tunnel are gone.
        stopTunnel();
        state = VpnStatus.DISCONNECTED;
        client = null;
        service = this;
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A start command here only records a boot start and never connects; in the engine, the
     * started intent is itself what loads the profile and begins the connection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start_on_system_boot_with_disconnected_state".equals(intent.getAction())) {
            startedFromBoot = true;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        if (service == this) {
            stopTunnel();
            state = VpnStatus.DISCONNECTED;
            showNotification(false);
            push(VPNServiceManager.VPN_SERVICE_UNBINDED);
            service = null;
        }
        super.onDestroy();
    }

    private static void startTunnel() {
        tunnel = new Tunnel(profile.mServerName, profile.mServerPort);
        setState(VpnStatus.CONNECTING);
        tunnel.start();
    }

    private static void stopTunnel() {
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
    }

    private static void setState(String name) {
        state = name;
        if (VpnStatus.CONNECTED.equals(name)) {
            momentOfConnect = System.currentTimeMillis();
        } else {
            momentOfConnect = 0;
        }
        showNotification(VpnStatus.CONNECTED.equals(name));
        push(OpenVPNStateListener.getStateFromString(name));
    }

    private static void push(int what) {
        if (client != null) {
            send(client, Message.obtain(null, what));
        }
    }

    private static void send(Messenger to, Message msg) {
        try {
            to.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** While connected, an ongoing notification that opens DummyActivity. */
    private static void showNotification(boolean connected) {
        if (service == null) return;
        NotificationManager nm = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (!connected) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL);
        } else {
            builder = new Notification.Builder(service);
        }
        PendingIntent open = PendingIntent.getActivity(service, 0, new Intent(service, DummyActivity.class), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()))
                .setContentText("Connected: " + profile.mName)
                .setOngoing(true)
                .setContentIntent(open)
                .build());
    }

    /** The tunnel stand-in: connects a TCP socket, retrying every RETRY_MS, and holds it open. */
    private static class Tunnel extends Thread {
        private final String host;
        private final int port;
        private volatile boolean closed;
        private volatile Socket socket;

        Tunnel(String host, int port) {
            super("vpn-tunnel");
            setDaemon(true);
            this.host = host;
            this.port = port;
        }

        @Override public void run() {
            while (!closed) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), RETRY_MS);
                    socket = s;
                    if (closed) close();
                    else report(VpnStatus.CONNECTED);
                    return;
                } catch (IOException e) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    report(VpnStatus.CONNECTING);
                }
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void report(final String name) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (tunnel == Tunnel.this) setState(name);
                }
            });
        }

        void close() {
            closed = true;
            interrupt();
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
