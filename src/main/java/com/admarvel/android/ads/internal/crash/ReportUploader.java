/*
 * Sends one report string as a gzip-compressed JSON POST to the given URL and returns the HTTP
 * status code; I/O errors propagate to the caller.
 */
package com.admarvel.android.ads.internal.crash;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class ReportUploader {
	public URL endpoint;

	public ReportUploader(URL endpoint){
		this.endpoint = endpoint;
	}
	public int postReport(String report) throws IOException
	{
		boolean forkCompleted = false;
		DataOutputStream cos = null;
		GZIPOutputStream gzos = null;
		HttpURLConnection urlConnection = null;
		// gzip compressed
		try{
			urlConnection = (HttpURLConnection)endpoint.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Encoding", "gzip");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The body is compressed as it is written; closing cos writes the gzip trailer, so it
			// must happen before getResponseCode.
			gzos = new GZIPOutputStream(urlConnection.getOutputStream());
			cos = new DataOutputStream(gzos);
			cos.writeBytes(report);
			cos.close();
			forkCompleted = true;
			return urlConnection.getResponseCode();
		}finally{
			// forkCompleted means cos was already closed on the success path; the connection is
			// then disconnected.
			if(cos != null && forkCompleted == false){
				cos.close();
			}
			if(gzos!=null){
				gzos.close();
			}
			if(urlConnection!=null){
				urlConnection.disconnect();
			}
		}
	}
}
