/*
 * doInBackground builds the status page URL from the stream's protocol, host and port. It fetches
 * the page with a browser user agent and 15-second timeouts, strips the HTML tags, and lets
 * TrackMetadata.parse read what remains. Failures are recorded in status, which onPostExecute
 * reads on the main thread to turn a null result into the error callbacks.
 */
package com.mivorio.dev663676.app705449;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast-style status page
 * "/7.html" of the stream's server.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
	
	/**
	 * Called on the main thread. On failure onError comes first, then onLoaded
	 * with TrackMetadata.empty(), so the track info is shown without statistics.
	 */
	interface LoadCallback {
		void onLoaded(TrackMetadata metadata);
		/**
		 * url is the stream url that was asked. status is -1 when the
		 * server could not be reached or read, -3 when its answer held no status
		 * line, else the HTTP status code of an error answer.
		 */
		void onError(String url, int status);
	}
	
	static final int STATUS_UNREACHABLE = -1;
	static final int STATUS_NO_STATUS_LINE = -3;
	// SHOUTcast servers send the status page only to browsers; others get the stream.
	private static final String USER_AGENT = "Mozilla/5.0";
	
	private final LoadCallback callback;
	/**
	 * url and status are written by doInBackground and read by onPostExecute, which AsyncTask runs
	 * after it.
	 */
	private String url;
	private int status;
	
	MetadataTask(LoadCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(url);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int responseCode = connection.getResponseCode();
			// Any code other than 200 is passed on as the status.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				status = responseCode;
				return null;
			}
			String page = readPage(connection.getInputStream());
			// "<html>...<body>3,1,10,100,7,128,Name</body></html>": the line is the text between the tags.
			TrackMetadata metadata = TrackMetadata.parse(page.replaceAll("<[^>]*>", ""));
			// A null from parse means the text held no status line.
			if (metadata == null) {
				status = STATUS_NO_STATUS_LINE;
			}
			return metadata;
		} catch (IOException e) {
			e.printStackTrace();
			status = STATUS_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private static String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The whole body is buffered and decoded as UTF-8 before parsing.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
	
	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null) {
			callback.onLoaded(metadata);
		} else {
			callback.onError(url, status);
			callback.onLoaded(TrackMetadata.empty());
		}
	}
}
