/*
 * Sends HTTPS requests with a JSON content type and returns the status code and the response body
 * as one string. Both methods append an optional query string to the URL, open an
 * HttpsURLConnection with redirects and caching turned off, encode the body as UTF-8, read the
 * reply line by line, print the body and the elapsed time to standard output, and wrap the result
 * in a WebResponse. On an IOException each method closes the connection's error stream when there
 * is one and rethrows the same exception.
 */
package aiai.core.web;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

public final class Agent {

	/**
	 * Sends a GET request and returns the status code and body. Lines of the response are joined
	 * without their line breaks. requestBody must not be null; an empty string sends no body, while
	 * a JSON body can only be written by sending the request as a POST.
	 */
	public static final WebResponse getHttps(String url, String params, String requestBody) throws IOException {
		// Start time for the duration printed once the response has been read.
		long t = System.currentTimeMillis();
		URL urlAndQuery;
		// The query string is appended as given after a "?" with no encoding, so callers pass it
		// already encoded; a null or empty params leaves the URL bare.
		if (params != null && !params.isEmpty()) {
			urlAndQuery = new URL(url + "?" + params);
		} else {
			urlAndQuery = new URL(url);			
		}
		HttpsURLConnection con = null;
        try {
        	con = (HttpsURLConnection) urlAndQuery.openConnection();
	        // Enabling output is what lets a body be written at all; opening the output stream turns
	        // the GET into a POST whatever method is set, so it is opened only for a body.
	        con.setDoOutput(true);
	        // With redirects off, a 3xx answer is returned as its own status code instead of being
	        // followed.
	        con.setInstanceFollowRedirects(false);
	        con.setRequestMethod("GET");
	        con.setRequestProperty("Content-Type", "application/json");
	        con.setRequestProperty("charset", "utf-8");
	        con.setUseCaches(false);
	        // A null requestBody throws NullPointerException here, and the IOException handler
	        // below does not catch it.
	        byte[] requestBodyBytes = requestBody.getBytes(Charset.forName("UTF-8"));
	        // The length counts UTF-8 bytes, not characters: "{\"a\":\"é\"}" has 9 characters but
	        // 10 bytes.
	        con.setRequestProperty("Content-Length", Integer.toString(requestBodyBytes.length));
	        if (requestBodyBytes.length > 0) {
	            try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
	                wr.write(requestBodyBytes);
	            }
	        }
	        // For a 4xx or 5xx status the getInputStream call below throws, so such replies reach
	        // the caller as an IOException and not as a WebResponse with that code.
	        int responseCode = con.getResponseCode();
	        
	        StringBuilder response = new StringBuilder();
	
	        // The reply is decoded with the platform default charset, not the UTF-8 used for the
	        // request.
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
	            String inputLine;
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	        }
	        System.out.println(response.toString());
	        System.out.println("get "+urlAndQuery.getPath() +" took "+(System.currentTimeMillis()-t)+"ms");
	        return new WebResponse(responseCode, response.toString());
        } catch (IOException e) {
        	// con is still null when openConnection itself failed, and then there is no error
        	// stream to close.
        	if( con != null) {
				try ( InputStream in = con.getErrorStream();) {
					if( in != null )	in.close();
				} 
        	}
        	throw e;
        }
	}

	/**
	 * Same flow as getHttps, but the method is POST and the output stream is always opened, so an
	 * empty requestBody is sent as a body of zero bytes with Content-Length 0.
	 */
	public static final WebResponse postHttps (String url, String params, String requestBody) throws IOException {
		long t = System.currentTimeMillis();
		URL urlAndQuery;
		if (params != null && !params.isEmpty()) {
			urlAndQuery = new URL(url + "?" + params);
		} else {
			urlAndQuery = new URL(url);			
		}
		HttpsURLConnection con = null;
        try {
        	con = (HttpsURLConnection) urlAndQuery.openConnection();
	        con.setDoOutput(true);
	        con.setInstanceFollowRedirects(false);
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Content-Type", "application/json");
	        con.setRequestProperty("charset", "utf-8");
	        con.setUseCaches(false);
	        byte[] requestBodyBytes = requestBody.getBytes(Charset.forName("UTF-8"));
	        con.setRequestProperty("Content-Length", Integer.toString(requestBodyBytes.length));
	        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
	            wr.write(requestBodyBytes);
	        }
	        int responseCode = con.getResponseCode();
	        
	        StringBuilder response = new StringBuilder();
	
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
	            String inputLine;
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	        }
	        System.out.println(response.toString());
	        System.out.println("post "+urlAndQuery.getPath() +" took "+(System.currentTimeMillis()-t)+"ms");
	        return new WebResponse(responseCode, response.toString());
        } catch (IOException e) {
        	if( con != null) {
				try ( InputStream in = con.getErrorStream();) {
					if( in != null )	in.close();
				} 
        	}
        	throw e;
        }
	}
}
