/*
 * Sends a JSON body by HTTPS POST and returns the reply body as text. Each POST call builds its
 * own params, scheme registry, connection manager and client, so no connection or state is shared
 * between calls and the class has no fields. A response without an entity yields null.
 */
package com.zenvotra.vpn.function;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpRest {

    public String POST(URI uri, JSONObject jRequest) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {


        HttpPost request = new HttpPost(uri);
        String strResult = null;
        HttpParams params = new BasicHttpParams();

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        // Only https on port 443 is registered, so a URI with any other scheme has no matching
        // scheme and cannot be executed by this client.
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        HttpClient client = new DefaultHttpClient(ccm, params);
        // The body is the JSON text encoded as UTF-8, matching the content charset set on the
        // params.
        StringEntity se = new StringEntity(jRequest.toString(), HTTP.UTF_8);

        se.setContentType(new BasicHeader("Content-Type", "application/json"));
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        request.setEntity(se);

        HttpResponse response = client.execute(request);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();

            // The body is copied in 8 KB chunks until read returns -1, so a reply of any length is
            // collected whole in memory.
            byte[] buffer = new byte[8 * 1024];
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            int bytesRead;

            try {
                while ((bytesRead = instream.read(buffer, 0, buffer.length)) != -1) {
                    outstream.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {

                // A read error is printed and thrown on, so a truncated body never reaches the
                // parser.
                e.printStackTrace();
                throw e;
            } finally {
                // Closing the stream and shutting down the manager here releases the connection
                // whether the read loop ends normally or throws.
                instream.close();
                ccm.shutdown();
            }

            byte[] data = outstream.toByteArray();

            // The bytes are decoded with the platform default charset, which on Android is UTF-8.
            strResult = new String(data);

        }


        // Only the URL is logged, without the request body.
        Log.i("HTTP", uri.toString() + " ");
        // Responses may carry auth tokens, so only their size is logged
        Log.i("HTTP", (strResult == null ? 0 : strResult.length()) + " ");

        return strResult;
    }

}
