/*
 * Downloads one URL into a directory on external storage, reporting to a DownloadListener.
 * download checks the storage is mounted, then opens the connection, picks the file name from the
 * caller, the Content-disposition header or the URL, reports the file details, copies the body
 * while reporting progress, and closes the streams. A non-200 response is fetched again with a
 * separate HTTP client so its body can become the DownloadException message. Fields carry the
 * state between these steps.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.core.downloader.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class FileDownloader {

	/**
	 * Set per download from the Content-Length: false when the server gives none, which switches
	 * progress to raw byte counts.
	 */
	private boolean hasKnownLength = true;

	private File saveDir;
	
	private Context mContext;

	/**
	 * Set false only on the 404, 400, 401 and 403 paths; isConnectionOk reports it to callers.
	 */
	private boolean connectionOk = true;
	private String fileName;

	private File outputFile;

	private long totalLength;
	
	private DownloadListener listener;

	private InputStream inputStream;

	private FileOutputStream outputStream;

	private long downloadedBytes;
	
	private long lastReportedProgress;
	
	public FileDownloader(File saveDir, String fileName, DownloadListener listener) {
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.listener = listener;
	}

	/**
	 * Failures from opening or reading become a DownloadException carrying the original message;
	 * the storage check comes first so nothing is requested when it isn't mounted.
	 */
	public void download(String url, String cookie) throws DownloadException {
		if (isSdCardMounted()) {
			try {
				executeDownload(url, cookie);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new DownloadException(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				throw new DownloadException(e.getMessage());
			}
		} else {
			throw new DownloadException("未插入SD卡，无法下载文件");
		}
	}
                         
	private void executeDownload(String url, String cookie) throws IOException, DownloadException {
		try {
			connectAndPrepare(url, cookie);
			readBody();
			finishDownload();
		} finally {
			// Runs on success and failure alike; after finishDownload has closed both streams,
			// these calls are made on them again.
			FileUtils.close(outputStream);
			FileUtils.close(inputStream);
		}
	}
	
	public boolean isConnectionOk(){
		return connectionOk;
	}

	private void connectAndPrepare(String url, String cookie) throws IOException, DownloadException {
		HttpURLConnection connection = openConnection(url, cookie);
		
		if(isResponseOk(connection)){
			connectionOk = true;
			// UTF-8 unless the Content-Type carries a charset after ';charset=' exactly, with no
			// space; for 'text/plain;charset=GBK' charSet becomes 'GBK'.
			String charSet = "UTF-8";
			String contentType = connection.getContentType();
			if(null != contentType && !"".equals(contentType) && contentType.indexOf(";charset=") != -1){
				charSet = contentType.substring(contentType.indexOf(";charset=") + ";charset=".length());
			}
			inputStream = connection.getInputStream();
			
			// A caller-supplied name skips all the fallbacks below; otherwise the name comes from
			// the header, then the last URL path segment, then a guessed content type, then
			// FileUtils on the URL, then the current time in ms.
			if(TextUtils.isEmpty(fileName)){
				String contentDisposition = connection.getHeaderField("Content-disposition");
				if(null != contentDisposition && !"".equals(contentDisposition)
						&& (contentDisposition.contains("filename=") || contentDisposition.contains("filename = "))){
					contentDisposition = contentDisposition.replaceAll("\"", "");
					String filenameLabel = "filename=";
					if(contentDisposition.contains("filename = ")){
						filenameLabel = "filename = ";
					}
					contentDisposition = contentDisposition.replaceAll("\"", "");
					// Takes everything after the label, so for 'attachment; filename="a.txt"' the
					// quotes are gone and the name is 'a.txt'; the bytes are re-read as ISO-8859-1
					// in the response charset, URL-decoded, and cut to the last path part.
					fileName = contentDisposition.substring(contentDisposition.indexOf(filenameLabel) + filenameLabel.length());
					fileName = decodeName(new String(fileName.getBytes("ISO-8859-1"), charSet), charSet);
					fileName = stripDirectories(fileName);
				}else{
					String urlPath = url.split("[?#]")[0];
					fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
					fileName = decodeName(new String(fileName.getBytes("ISO-8859-1"), charSet), charSet);
					fileName = stripDirectories(fileName);
				}
					 
		        if (TextUtils.isEmpty(fileName)) {
		        	// A guessed type string is cut to its last '/' part, so 'image/png' would give
		        	// the name 'png'.
		        	fileName = stripDirectories(HttpURLConnection.guessContentTypeFromStream(inputStream));
		        }
		
		        if (TextUtils.isEmpty(fileName)) {
		            fileName = stripDirectories(FileUtils.getFileNameFromPath(url));
		        }
		        
		        if (TextUtils.isEmpty(fileName)) {
		            fileName = System.currentTimeMillis() + "";
		        }
			}
			
			String content_type = FileUtils.guessContentTypeFromName(fileName);
	        String catalog = FileUtils.getFileType(content_type);
	        String thumbUrl = FileUtils.getFileIconUrl(content_type);
	        
	        // The name actually used on disk, and the one reported in FilePO, is whatever
	        // getUniqueFileName returns for saveDir.
	        fileName = UiHelper.getUniqueFileName(saveDir.getAbsolutePath(), fileName);
			outputFile = new File(saveDir, fileName);

			// An existing file is deleted here and recreated when the FileOutputStream below opens
			// it.
			if (outputFile.exists()) {
				outputFile.delete();
			} else {
				outputFile.createNewFile();
			}
			
			// getContentLength returns -1 when unknown; that and 0 both zero totalLength and mark
			// the length unknown.
			totalLength = connection.getContentLength();
			if (totalLength > 0) {
				hasKnownLength = true;
			} else {
				totalLength = 0;
				hasKnownLength = false;
			}
			
			FilePO filePO = new FilePO();
			filePO.setCatalog(catalog);
			filePO.setDownload_url(url);
			filePO.setName(fileName);
			filePO.setContent_type(content_type);
			filePO.setDownload_at(System.currentTimeMillis());
			filePO.setThumbnail_url(thumbUrl);
			// Called before any body byte is written, so the listener learns the final name and
			// type first.
			listener.onFileInfo(filePO);
			
			outputStream = new FileOutputStream(outputFile);
		}else{
			// Request the url again to read the server's error message
			HttpClientFactory client = HttpClientFactory.newInstance(getUserAgent(),mContext);
			
		    // The bearer token and NETWORK-ID headers are added only when both the cached account
		    // and the stored token exist; the status code still comes from the first connection.
		    HttpGet httpGet = new HttpGet(url);
		    UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		    UserToken userToken = PreferenceEngine.getInstance(mContext).getUserToken();
		    if (userAccount != null && userToken != null) {

		      String token = userToken.getAccess_token();
		      if (token != null && !"".equals(token)) {
		    	  httpGet.addHeader("Authorization", "Bearer " + token);
		        
		      }
		      httpGet.addHeader("NETWORK-ID", String.valueOf(userAccount.getCurrentIdentity().getNetwork_id()));

		      httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
		    }
		    HttpResponse httpResponse = client.execute(httpGet);
			
			int result = connection.getResponseCode();
			if(result == HttpURLConnection.HTTP_NOT_FOUND){
				connectionOk = false;
				// The body is re-decoded from ISO-8859-1 bytes as UTF-8 and, if not empty, becomes
				// the exception message; otherwise a localized 404 text is used. The 400, 401 and
				// 403 branches follow the same pattern.
				String str = EntityUtils.toString(httpResponse.getEntity());
				String content = new String(str.getBytes("ISO-8859-1"), "UTF-8");
				if(!TextUtils.isEmpty(content)){
					throw new DownloadException(content);
				}else{
					throw new DownloadException(mContext.getString(R.string.mx_file_download_error_404));
				}
			}else if(result == HttpURLConnection.HTTP_BAD_REQUEST){
				connectionOk = false;
				String str = EntityUtils.toString(httpResponse.getEntity());
				String content = new String(str.getBytes("ISO-8859-1"), "UTF-8");
				if(!TextUtils.isEmpty(content)){
					throw new DownloadException(content);
				}else{
					throw new DownloadException(mContext.getString(R.string.mx_file_download_error_400));
				}
			}else if(result == HttpURLConnection.HTTP_UNAUTHORIZED){
				connectionOk = false;
				String str = EntityUtils.toString(httpResponse.getEntity());
				String content = new String(str.getBytes("ISO-8859-1"), "UTF-8");
				if(!TextUtils.isEmpty(content)){
					throw new DownloadException(content);
				}else{
					throw new DownloadException(mContext.getString(R.string.mx_file_download_error_401));
				}
			}else if(result == HttpURLConnection.HTTP_FORBIDDEN){
				connectionOk = false;
				String str = EntityUtils.toString(httpResponse.getEntity());
				String content = new String(str.getBytes("ISO-8859-1"), "UTF-8");
				if(!TextUtils.isEmpty(content)){
					throw new DownloadException(content);
				}else{
					throw new DownloadException(mContext.getString(R.string.mx_file_download_error_403));
				}
			}else{
				// Any other status throws an empty IOException, which download turns into a
				// DownloadException with a null message.
				throw new IOException();
			}
		}
	}

	/**
	 * Keeps the part after the last '/' and then after the last '\': 'a/b\c.txt' gives 'c.txt'.
	 * '.' and '..' become empty so the later fallbacks choose a name; null passes through.
	 */
	private static String stripDirectories(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		base = base.substring(base.lastIndexOf('\\') + 1);
		if (".".equals(base) || "..".equals(base)) {
			return "";
		}
		return base;
	}

	/**
	 * A malformed percent sequence makes URLDecoder throw IllegalArgumentException, and the
	 * undecoded name is then kept; an unknown charset throws an IOException out of the download.
	 */
	private static String decodeName(String name, String charSet) throws IOException {
		try {
			return URLDecoder.decode(name, charSet);
		} catch (IllegalArgumentException e) {
			return name;
		}
	}

	private void readBody() throws IOException {
		byte[] buffer = new byte[1024];
		int bufferLength = 0;
		// Reset to -1 so the first chunk always triggers a progress call.
		lastReportedProgress = -1;

		downloadedBytes = 0;
		while ((bufferLength = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bufferLength);
			downloadedBytes += bufferLength;
			notifyProgress(calculateProgress(downloadedBytes));
		}
		
		// This always holds after the loop. onComplete fires before finishDownload flushes and
		// closes the output.
		if(bufferLength == -1){
			listener.onComplete(outputFile);
		}
	}

	private void notifyProgress(long progress) {
		if (listener == null) {
			return;
		}

		if (shouldNotifyProgress(progress)) {
			listener.onProgress(progress, hasKnownLength);
		}
	}

	/**
	 * Suppresses repeated values: with a known length the listener hears only when the whole
	 * percent changes.
	 */
	private boolean shouldNotifyProgress(long progress) {
		if (lastReportedProgress != progress) {
			lastReportedProgress = progress;
			return true;
		}
		return false;
	}

	// Percentage when the length is known, otherwise the byte count
	private long calculateProgress(long downloadedBytes) {
		if (hasKnownLength) {
			// Example: 512 of 2048 bytes gives 25. With an unknown length totalLength is 0, so the
			// other branch returns the bytes read so far.
			return (long) (100 * ((double) downloadedBytes) / totalLength);
		} else {
			return totalLength + downloadedBytes;
		}
	}

	private void finishDownload() throws IOException {
		outputStream.flush();
		outputStream.close();
		inputStream.close();
		
	}

	private HttpURLConnection openConnection(String url, String cookie) throws IOException {
		URL myUrl = new URL(url);
		HttpURLConnection urlConnection = null;
		// The check is on the literal, case-sensitive prefix 'https'. For HTTPS a
		// ChainTrustManager is built from a key store loaded with mContext, so setContext must
		// come first; any setup error becomes an IOException.
		if(url.startsWith("https")){
			try {
				KeyStore ks = ClientCertificateLoader.loadKeyStore(mContext);
				
				TrustManager[] trustAllCerts = new TrustManager[] { new ChainTrustManager(ks) };
				
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, null);
				HttpsURLConnection httpsURLConnection  = (HttpsURLConnection) myUrl.openConnection();
				httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
				urlConnection = httpsURLConnection;
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		}else{    
		    urlConnection = (HttpURLConnection)myUrl.openConnection();
		}
	    
		// The cookie header is sent only for a non-empty cookie; the User-Agent comes from MXKit,
		// not from getUserAgent, which only the error-path client uses.
		if (cookie != null && !"".equals(cookie)) {
			urlConnection.setRequestProperty("Cookie", cookie);
		}
		setUserAgent(urlConnection);
		return urlConnection;
	}
	
	
	private String getUserAgent(){
		String appVersionName = MXKit.getInstance().getAppVersionName();
		String useragent = "";
		if(appVersionName != null && !"".equals(appVersionName)){
			useragent = "WelbefenMessenger/" + appVersionName;
		}else{
			useragent = "WelbefenMessenger/1.0.0";
		}
		return useragent;
	}
	
	private void setUserAgent(HttpURLConnection urlConnection) {
		String userAgent = MXKit.getInstance().getUseragent();
		urlConnection.setRequestProperty("User-Agent", userAgent);
	}
	
	private boolean isResponseOk(HttpURLConnection urlConnection) throws IOException {
		return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
	}

	private boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	
	/**
	 * The only place mContext gets set; the HTTPS path, the error path and the localized messages
	 * all read it.
	 */
	public void setContext(Context context){
		this.mContext = context;
	}

	/**
	 * Calls arrive as onFileInfo, then onProgress for each changed value, then onComplete;
	 * isNumberValue receives hasKnownLength, so true means the value is a percentage.
	 */
	public interface DownloadListener {
		
		void onFileInfo(FilePO filePO);
		
		void onProgress(long downloadSize, boolean isNumberValue);
		
		void onComplete(File file);
		
	}
}
