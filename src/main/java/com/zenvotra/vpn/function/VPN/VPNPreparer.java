/*
 * Writes the OpenVPN client files into a "configuration" folder under the app's files directory
 * and hands them to the OpenVPN profile code. connectVPN is the main path. It writes the CA
 * certificate once, guarded by a preference flag. It then rewrites the credentials file from
 * stored preferences and writes a TCP config for the given remote. Last, it clears ProfileManager
 * and builds a ConfigConvert. saveFile is the shared writer for the certificate and credentials.
 * writeNewFile rewrites only config.ovpn, as UDP, using the stored context. disconnectVPN forwards
 * to the VPNServiceManager singleton.
 */
package com.zenvotra.vpn.function.VPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.activities.ConfigConvert;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VPNPreparer {

    public interface VPNinterface{
        void onDisconnect();
    }

    //CA certificate written to ca.pem
    public static final String ca = "-----BEGIN CERTIFICATE-----\n" +
            "MIIEhjCCA26gAwIBAgIJAJZRw+Rc6iRvMA0GCSqGSIb3DQEBBQUAMIGIMQswCQYD\n" +
            "VQQGEwJISzESMBAGA1UECBMJSG9uZyBLb25nMRIwEAYDVQQHEwlIb25nIEtvbmcx\n" +
            "HDAaBgNVBAoTE1NtYXJ0IFNlY3VyaXR5IEx0ZC4xEjAQBgNVBAMTCURvdFZQTiBD\n" +
            "QTEfMB0GCSqGSIb3DQEJARYQYWRtaW5AZG90dnBuLmNvbTAeFw0xNTAzMTgxNjA3\n" +
            "NDZaFw0yNTAzMTUxNjA3NDZaMIGIMQswCQYDVQQGEwJISzESMBAGA1UECBMJSG9u\n" +
            "ZyBLb25nMRIwEAYDVQQHEwlIb25nIEtvbmcxHDAaBgNVBAoTE1NtYXJ0IFNlY3Vy\n" +
            "aXR5IEx0ZC4xEjAQBgNVBAMTCURvdFZQTiBDQTEfMB0GCSqGSIb3DQEJARYQYWRt\n" +
            "aW5AZG90dnBuLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALcP\n" +
            "zR5bzWhuT+kSzRkqR9jAR7mOZv6+7qqaCTSkYORZ2yh9wxx/LmchmMRuqXY5vMBO\n" +
            "isIRd1/l2aj3tLUTxFjXhUixl7JsRt4M7M+v3mxfe8qlIZKSELBPqKWmbK/UTAcx\n" +
            "bw2jo7gOVhHY0EKbgPm8me8Ey8gBKbu3u7bagc+6HTpVtO48W7lhTXKCRnl0uq1G\n" +
            "A4FRscPp9oCP6SCeB3PP4A8HhQH+2E0EkPpHkWQOhuunmnZGRccbfWpNjA9HLoFs\n" +
            "zJ6o3WEcXAoR4eu5WC35KAqaKz/gLTJ8UOPXYbtaK/IHKxfUmJWGuY/ELcOG7m4B\n" +
            "duoEf0gOi8dFZquQKv8CAwEAAaOB8DCB7TAdBgNVHQ4EFgQUL2cJMrAs/i4i+E7e\n" +
            "eFxzEytXbQ8wgb0GA1UdIwSBtTCBsoAUL2cJMrAs/i4i+E7eeFxzEytXbQ+hgY6k\n" +
            "gYswgYgxCzAJBgNVBAYTAkhLMRIwEAYDVQQIEwlIb25nIEtvbmcxEjAQBgNVBAcT\n" +
            "CUhvbmcgS29uZzEcMBoGA1UEChMTU21hcnQgU2VjdXJpdHkgTHRkLjESMBAGA1UE\n" +
            "AxMJRG90VlBOIENBMR8wHQYJKoZIhvcNAQkBFhBhZG1pbkBkb3R2cG4uY29tggkA\n" +
            "llHD5FzqJG8wDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEALwXDzSkL\n" +
            "Zdblnt1dhkWNZThCLhQV/CThhTldxMa2kY+MlzKwGoRw8oaZhVkNsUgvXnzfvO/J\n" +
            "Zci4F8/YAPFWfeU5EaWtV2gcX9kyVBgIfkUylsjnZhVN0c+JRDWUGhKmzrGOuZtH\n" +
            "lTcjc3d44cMLVSyEs0BoEriNmJf8LJ3aJBfzuh6s+qqEXHvy7v1b3i1KhhTYcObl\n" +
            "lg6BLEF5ANgWtwqzUzJ0ZtSHFfqxmnY0ifc8V7wcgLiM3J4f/47txkA/jlCw9k3Y\n" +
            "94yDcENAZGs4dtx2SLFA4QMxhXG+mhYYUcqNpKMdLDRAOpvP2KrEHKs0KB3p3Xqq\n" +
            "s8vQt4vWdSSk2A==\n" +
            "-----END CERTIFICATE-----";


    /**
     * Set by the constructor and replaced on each connectVPN call, so writeNewFile writes under
     * the most recently passed context.
     */
    Context context;

    public VPNPreparer(Context context) {
        this.context=context;
    }

        /**
         * Returns false only when writing config.ovpn throws IOException. Failures in saveFile are
         * logged there and do not change the result. The address goes verbatim after "remote ", so
         * OpenVPN's "host port" form can be passed in one string.
         */
        public boolean connectVPN(Context context, String adress, String login){
            SharedPreferences sharedPreferences = context.getSharedPreferences("zenvoTra", Context.MODE_PRIVATE);
            this.context=context;
            Log.d("kurlyk", "Context1 = "+context);
            // The flag is stored once ca.pem has been written whole, so a failed write is repeated
            // on the next call.
            if (!sharedPreferences.getBoolean("caWrited", false)){
                saveFile(context,"ca.pem", ca);
                // The certificate text is ASCII, so its char count equals the byte length written;
                // a short or missing file stores false and the next call writes it again.
                sharedPreferences.edit().putBoolean("caWrited", new File(context.getFilesDir(), "configuration/ca.pem").length() == ca.length()).commit();
            }


            String login1 = sharedPreferences.getString("email", "");
            String password = sharedPreferences.getString("password", "");
            String udid = sharedPreferences.getString("udid", "");

            // first line "email;udid", second line the password
            saveFile(context,"userPass.txt", login1+";"+udid + "\n" + password);

            try {
                String mes = "client\n" +
                        "dev tun\n" +
                        "proto tcp\n" +
                        "remote " + adress + "\n" +
                        "resolv-retry infinite\n" +
                        "nobind\n" +
                        "persist-key\n" +
                        "persist-tun\n" +
                        "auth-nocache\n" +
                        "persist-remote-ip\n" +
                        "ca ca.pem\n" +
                        "auth-nocache\n" +
                        "auth-user-pass userPass.txt\n" +
                        "comp-lzo\n" +
                        "verb 3\n";

                // The folder must exist before the stream opens, otherwise FileOutputStream throws
                // and the method returns false.
                File folder = new File(this.context.getFilesDir() + "/configuration");
                folder.mkdirs();
                // Overwrites any earlier config.ovpn, including one left by writeNewFile.
                FileOutputStream fOut = new FileOutputStream(this.context.getFilesDir() + "/configuration/config.ovpn");
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write(mes);
                myOutWriter.flush();
                myOutWriter.close();



                Log.d("FILE", "File " + mes);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOE", "ERROR " + e);
                // Without its config the profiles are left as they are and nothing is imported.
                return false;
            }
            // Profiles are cleared before the ConfigConvert is built, so the import starts from an
            // empty manager; this step runs only after all three files have been attempted.
            ProfileManager.getInstance(this.context).clearManager();
            new ConfigConvert(this.context,login);
            Log.d("VPN TEST", "CV E");
            // True once the config is written and imported.
            return true;
        }

    public void disconnectVPN(){

        VPNServiceManager.getInstance().disconnectVPN();

    }

    /**
     * Writes mes to configuration/filename, replacing existing content. Errors are logged and
     * swallowed, so callers cannot tell whether the write happened.
     */
    public void saveFile(Context context, String filename, String mes) {
        String PATH = context.getFilesDir().getAbsolutePath();
        Log.e("saveFile", "saveFile = "+filename);

        // mkdir is enough because the files directory already exists; it returns false when the
        // folder is already there, which is what gets logged.
        boolean aux = new File(PATH + "/configuration/").mkdir();
        Log.d("doProcess", Boolean.toString(aux));
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(context.getFilesDir() + "/configuration/" + filename);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("doProcess", "create Exception");
            // If the file cannot be opened, nothing is written and the old content, if any, stays.
            return;
        }
        //write to file
        try {
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            myOutWriter.write(mes);
            myOutWriter.flush();
            myOutWriter.close();
            Log.e("doProcess", "saveFile " + filename);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("doProcess", "create Exception");
        }

    }

    /**
     * Same options as connectVPN's config but with "proto udp" and a single auth-nocache. It
     * touches neither the certificate, the credentials nor ProfileManager, and write errors are
     * only printed.
     */
    public void writeNewFile(String adress){
        String mes = "client\n" +
                "dev tun\n" +
                "proto udp\n" +
                "remote "+adress+"\n" +
                "resolv-retry infinite\n" +
                "nobind\n" +
                "persist-key\n" +
                "persist-tun\n" +
                "auth-nocache\n" +
                "persist-remote-ip\n" +
                "ca ca.pem\n" +
                "auth-user-pass userPass.txt\n" +
                "comp-lzo\n" +
                "verb 3\n";

        File folder = new File(context.getFilesDir() + "/configuration");
        folder.mkdirs();
        try{
            FileOutputStream fOut = new FileOutputStream(context.getFilesDir() + "/configuration/config.ovpn");
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(mes);
            myOutWriter.flush();
            myOutWriter.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, and
     * prints both input and digest to standard output.
     */
    private String genMD5(String toBeDigested) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        md.update(toBeDigested.getBytes());
        byte[] aMessageDigest = md.digest();
        StringBuffer aHexString = new StringBuffer();

        for (byte aByte : aMessageDigest) {
            // Masking with 0xFF turns negative bytes into 0–255 so each yields exactly two digits:
            // byte -1 becomes 255, giving "ff", and 10 gives "0a".
            aHexString.append(String.format("%02x", 0xFF & aByte));
        }

        System.out.println("original:" + toBeDigested);
        System.out.println("digested(hex):" + aHexString.toString());

        return aHexString.toString();
    }

    }
