/*
 * Network helpers: a coarse connection check, a resumable file download, and a GET whose body
 * comes back through a listener. httpDownload first asks getRemoteFileSize for the server's length
 * and compares it with the local file. It then requests only the missing range or the whole file.
 * asyncHttpGet runs the request in an AsyncTask and passes the result to the listener.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class NetUtil {
	public static final int kNetworkNone = 0;
	public static final int kNetworkWifi = 1;
	public static final int kNetwork3G = 2;

	public static int getNetworkStatus(Activity activity) {
		int networkType = kNetworkNone;
		ConnectivityManager conn = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo wifiNet = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Checks availability, not connection, and prefers Wi-Fi; any available mobile network
			// is reported as kNetwork3G whatever its generation.
			if (wifiNet != null && wifiNet.isAvailable()) {
				networkType = kNetworkWifi;
			} else {
				NetworkInfo wap = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (wap != null && wap.isAvailable()) {
					networkType = kNetwork3G;
				}
			}
		}
		return networkType;
	}
	
	public interface HttpDownloadProgressListener
	{
		void onProgressUpdate( long uiProgress, long uiTotal);
	}
	
	private static final int kDefaultConnectionTimeout = 5000;
	
	public static long getRemoteFileSize(URL url)
	{
		long lLen = 0;

		try
		{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(kDefaultConnectionTimeout);
			conn.setRequestMethod("GET");
			// Content-Length as an int, which is -1 when the server sends none or the length is
			// too large for an int.
			lLen = conn.getContentLength();
			conn.disconnect();
			
		} catch (Exception e)
		{
            e.printStackTrace();
            // -1, as for an unknown length, so that no local file passes for a complete one.
            lLen = -1;
		}
		
		return lLen;
	}
	
	public static boolean httpDownload(URL url, File fileDest, HttpDownloadProgressListener listener)
	{
		try
		{
			long lLocalFileSize = 0;
			long lRemoteFileSize = 0;
			if (fileDest.exists())
			{
				lLocalFileSize = fileDest.length();
			}
			lRemoteFileSize = getRemoteFileSize(url);
			// With a remote size of 1000, a local 1200 is deleted and fetched anew, a local 1000
			// returns at once, and a local 300 asks for bytes=300-1000 and appends. An unknown
			// remote size of -1 makes any local file count as too large.
			if(lLocalFileSize > lRemoteFileSize)
			{
				fileDest.delete();
				lLocalFileSize = 0;
			}
			else if(lLocalFileSize ==lRemoteFileSize)
			{
				return true;
			}

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(kDefaultConnectionTimeout);
			conn.setRequestMethod("GET");		
			if(lLocalFileSize != 0)
			{
				String strRangeProperty = "bytes=" + lLocalFileSize +"-" + lRemoteFileSize;
				conn.setRequestProperty("Range",strRangeProperty);
			}
			
			// A server that ignores the Range header answers 200 with the whole file.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				lLocalFileSize = 0;
			// Appends only when resuming; starting from zero truncates the file.
			BufferedOutputStream bufOs = new BufferedOutputStream(new FileOutputStream(fileDest, lLocalFileSize != 0));
			InputStream	is = conn.getInputStream();
			
			byte[] buffer = new byte[8192];

			int rc = 0, times = 0;
			while ((rc = is.read(buffer)) != -1)
			{
				bufOs.write(buffer, 0, rc);
				
				lLocalFileSize += rc;
				
				// The listener is called without a null check every 16 reads of up to 8 KB, about
				// every 128 KB, so callers must pass one, and short downloads may report nothing.
				if (++times % 16 == 0)
					listener.onProgressUpdate(lLocalFileSize,lRemoteFileSize);
			}
			
			bufOs.close();
			is.close();
			bufOs = null;
			is = null;
		} catch (Exception e)
		{
             e.printStackTrace();
             return false;
		}
		return true;
	}
	
	public interface HttpGetResultListener
	{
		void onResult(String strResult);
	}
	
	public static void asyncHttpGet(String url, HttpGetResultListener listener)
	{
		new AsyncHttpGetTask(listener).execute(new String[] { url });
	}

	private static class AsyncHttpGetTask extends AsyncTask<String, Object, String>
	{
		public AsyncHttpGetTask(HttpGetResultListener listener)
		{
			mListener = listener;
		}

		private HttpGetResultListener mListener;

		@Override
		protected String doInBackground(String... params)
		{
			String strResult = null;
			String url = params[0];

			try
			{
				HttpGet httpRequest = new HttpGet(url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT,
						kDefaultConnectionTimeout);

				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Only a 200 response gives a body; any other status or an exception leaves the
				// result null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
				{
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return strResult;
		}

		@Override
		protected void onPostExecute(String strResult)
		{
			// Runs on the main thread after the background work and hands over null on failure.
			mListener.onResult(strResult);
		}

	}
	
}
