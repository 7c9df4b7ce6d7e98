package com.belmevex.application.client;

import android.util.Base64;

import com.belmevex.device.networking.protocol.BaseRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates request to server, processes server response
 */
public class WebMethod {

    private URL url;
    private BaseRequest param;
    private ClientSSLContext sslContext;
    private int webResult;
    private byte[] response;
    private String userName;
    private String password;
    private int connectTimeout;
    private int commandTimeout;
    public static boolean emulateException = false;
    public static boolean emulateUnauhorized = false;

    /**
     * Creates WebMethod that uses specified URL and either posts data or makes a GET request.
     * @param url  url for request
     * @param param parameters (if null - GET request is made)
     * @param userName null will cause request without basic authentication using username and password
     * @param password null will cause request without basic authentication using username and password
     * @param connectTimeout connect timeout
     * @param commandTimeout read timeout
     */
    public WebMethod(URL url, BaseRequest param, String userName, String password, int connectTimeout, int commandTimeout){
        this.url = url;
        this.param = param;
        this.userName = userName;
        this.password = password;
        this.connectTimeout = connectTimeout;
        this.commandTimeout = commandTimeout;
    }

    /**
     * Sets SSL context for connection
     * @param ctx SSL context applied to the connection, or null
     */
    public void setClientSSLContext(ClientSSLContext ctx){
        this.sslContext = ctx;
    }

    /***
     * Executes this method
     * @throws Exception
     */
    public void execute() throws Exception {
        // The connection is always disconnected in the finally block, even when writing or reading
        // fails. The emulated failure below is raised only after that cleanup.
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            if(sslContext != null){
                sslContext.apply(connection);
            }

            // Both credentials must be non-null. If either is null, the request goes out without
            // an Authorization header.
            if(userName != null && password != null) {
                // NO_WRAP keeps the Base64 text on one line, since a header value cannot hold line
                // breaks. Example: user a and password b give "Basic YTpi".
                connection.addRequestProperty("Authorization","Basic " + Base64.encodeToString(String.format("%s:%s",userName,password).getBytes("UTF-8"),Base64.NO_WRAP));
            }

            connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setUseCaches(false);
            connection.setConnectTimeout(this.connectTimeout);
            connection.setReadTimeout(this.commandTimeout);

            if(param != null) {
                connection.addRequestProperty("Expect","100-continue");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                byte[] byteData = param.toJson().getBytes("UTF-8");
                // Content-Length counts UTF-8 bytes, not characters: "é" is one character but two
                // bytes.
                connection.addRequestProperty("Content-Length", String.format("%d",byteData.length));
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                try{
                    outputStream.write(byteData);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }else{
             connection.setRequestMethod("GET");
             connection.connect();
            }
            InputStream inputStream;
            try{
                // For error statuses getInputStream throws (FileNotFoundException on Android, a
                // plain IOException on other hosts). The error body is read instead, so the
                // server's reply is still captured; with no reply the failure goes on.
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                inputStream = connection.getErrorStream();
                if (inputStream == null) throw e;
            }
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
                try {
                    byte[] buf = new byte[4096];
                    // Reads until end of stream (-1). Zero-length reads write nothing.
                    while (true) {
                        int n = inputStream.read(buf);
                        if (-1 == n) {
                            break;
                        } else if (n > 0) {
                            buffer.write(buf, 0, n);
                        }
                    }
                    response = buffer.toByteArray();
                } finally {
                     buffer.close();
                }
            } finally {
                inputStream.close();
            }
            webResult = connection.getResponseCode();
        }
        finally {
            connection.disconnect();
        }

        // Raised after the exchange completes, so response and webResult already hold the real
        // values.
        if(emulateException){
            throw new Exception("emulated");
        }
    }

    /**
     * Gets result code of web request
     * @return web result
     */
    public int getWebResult() {
        // While this switch is set, 403 is reported instead of the actual status.
        return emulateUnauhorized ? HttpURLConnection.HTTP_FORBIDDEN : webResult;
    }

    /**
     * Decodes response from server
     * @return response from server
     */
    public String getWebResponse() {
        String str = null;
        try {
            // Every Java platform must support UTF-8, so the catch block is not expected to run.
            str = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }
}
