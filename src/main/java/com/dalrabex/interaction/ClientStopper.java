/*
 * A command-line tool that asks for a username and password, then sends a stop request to the
 * engine's REST endpoint on this machine using HTTP Basic authentication. The port comes from
 * application.properties on the classpath and defaults to 8080.
 */
package com.dalrabex.interaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ClientStopper {
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // If the resource is absent, the stream is null and Properties.load throws
        // NullPointerException.
        properties.load(ClassLoader.getSystemResourceAsStream("application.properties"));
        String port = properties.getProperty("server.port","8080");
        String username = null ;
        String password = null ;

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        while (username == null || username.isEmpty()) {
            System.out.print("Username: ");
            System.out.flush();
            username = br.readLine();
        }
        while (password==null|| password.isEmpty()){
            System.out.print("Password: ");
            System.out.flush();
            // readPassword reads without echo, but it needs an interactive console, since
            // System.console() returns null when there is none.
            password = new String(System.console().readPassword());
        }

        CloseableHttpClient httpClient = HttpClients.custom().build();
        // For example, "user" and "pw" join to "user:pw" and encode to "dXNlcjpwdw==". getBytes
        // uses the platform default charset.
        String auth = "Basic " + Base64.encodeBase64String((username+":"+password).getBytes());
        HttpPost stop = new HttpPost("http://127.0.0.1:"+port+"/rest/engine/status/stop");
        stop.addHeader("Authorization",auth );
        // Try-with-resources closes the response, and the finally block closes the client even if
        // execute throws. Only the status line is printed.
        try (CloseableHttpResponse response = httpClient.execute(stop)) {
            System.out.println(response.getStatusLine());
        } finally {
            httpClient.close();
        }
    }
}
