package com.norrotec.rplayer.features.appconfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * This class handles the request signing required by the API.
 * It intercepts every API call and adds a cryptographic signature to the headers.
 */
public class SecurityInterceptor implements Interceptor {
	static {
		// Loaded when the class is first initialised. The native method below cannot be called
		// unless this succeeds.
		System.loadLibrary("reezn");
	}
	
	/**
	 * Signs the given payload in the native library.
	 */
	private native String signPayloadNative(String data);
	
	
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();
		
		// --- Generate Timestamp, Method, URI, and Payload ---
		
		// The timestamp is sent in seconds, not milliseconds.
		long currentTimeSeconds = System.currentTimeMillis() / 1000;
		
		String httpMethod = originalRequest.method();
		// Only the encoded path is signed. The query string is not part of the signature.
		String requestUri = originalRequest.url().encodedPath();
		String payload = "";
		
		RequestBody requestBody = originalRequest.body();
		// Requests without a body, such as GET, sign an empty payload.
		if (requestBody != null) {
			Buffer buffer = new Buffer();
			requestBody.writeTo(buffer);
			payload = buffer.readUtf8();
		}
		
		// --- Create the Raw Signature String ---
		// Stitch the pieces together in the exact required order.
		String stringToSign = httpMethod + requestUri + currentTimeSeconds + payload;
		
		// Sign it in the native library.
		String signature = signPayloadNative(stringToSign);
		
		
		// --- Add Headers and Proceed ---
		Request.Builder requestBuilder = originalRequest.newBuilder().header("X-Request-Time", String.valueOf(currentTimeSeconds));
		
		requestBuilder.header("X-Request-Signature", signature);
		
		requestBuilder.header("X-DEBUG-MODE", "0");
		
		return chain.proceed(requestBuilder.build());
	}
}
