/*
 * Keeps downloaded URL content as files in a "urlcache" directory and serves them by content URI.
 * Each URL maps to a file named by its URL-safe Base64 encoding, so getCachedFileReference and
 * getCachedFile can go from URL to file and back. cacheUrl downloads missing files on a pool of
 * two network threads and reports through MBServiceCacheCallback; getCachedFile can instead fetch
 * synchronously on demand. Files are written beside their target and then renamed into place. They
 * are touched on reuse and removed by deleteOldFiles once untouched for seven days.
 */
package com.raltalor.mbservice;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Cache {
	
	/**
	 * Limits the background downloads started by cacheUrl to MAX_CONCURRENT_DOWNLOADS threads.
	 */
	private ExecutorService mNetworkExecutor;
	private File mCacheDir;
	
	public static final String CACHE_DIRECTORY = "urlcache";
	/**
	 * 7*24*60*60*1000 = 604,800,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	public static final long MAX_FILE_AGE = 7 * 24 * 60 * 60 * 1000; // 7 days
	public static final int IO_BUFFER_SIZE = 4 * 1024;
	public static final int CONNECTION_TIMEOUT = 20000;
	public static final int SO_TIMEOUT = 20000;
	
	public static final int MAX_CONCURRENT_DOWNLOADS = 2;
	
	public interface MBServiceCacheCallback {
		public void onUrlCached(String uri);
		public void onUrlCacheFailure(CacheException t);
	}
	
	/**
	 * The executor and directory must exist before the .nomedia file can be created inside that
	 * directory.
	 */
	public Cache(String cacheDir) {
		initExecutor();
		mCacheDir = new File(cacheDir, CACHE_DIRECTORY);
		createCacheDir();
		// A ".nomedia" file tells Android's media scanner to skip the folder; the delete methods
		// leave it in place.
		createNoMediaFile();
	}
	
	private void initExecutor() {
		mNetworkExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS, new ThreadFactory() {
			private final AtomicInteger mNetworkThreadCount = new AtomicInteger();
			@Override
            public Thread newThread(Runnable r) {
                // Names threads "NetworkThread #1", "NetworkThread #2" and so on in creation
                // order, so they can be told apart in thread dumps.
                return new Thread(r, "NetworkThread #" + mNetworkThreadCount.incrementAndGet());
            }
		});
	}
	
	/**
	 * A new client is built for each request, with 20-second connect and read timeouts.
	 */
	private HttpClient getHttpClient() {
		HttpParams p = new BasicHttpParams();
		HttpProtocolParams.setVersion(p, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(p, "UserAgent");
		HttpConnectionParams.setConnectionTimeout(p, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(p, SO_TIMEOUT);
		return new DefaultHttpClient(p);
	}
	
	private void createCacheDir() {
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}
	
	private void createNoMediaFile() {
		try {
			File noMediaFile = new File(mCacheDir, ".nomedia");
			if (!noMediaFile.exists()) {
				boolean result = noMediaFile.createNewFile();
				if (!result) {
					Log.w("MB Service", String.format("Could not create .nomedia file in %s", mCacheDir.toString()));
				}
			}
		} catch (IOException e) {
			Log.i("MB Service", "An error occured when creating .nomedia file.");
		}
	}
	
	public void cacheUrl(final String url, final MBServiceCacheCallback callback) {
		mNetworkExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Check if this url is already in the file cache
					File cachedFile = getCachedFileReference(url);
					if (cachedFile.exists()) {
						touchCachedFile(cachedFile);
						callback.onUrlCached(getContentUrlForUri(url));
					} 
					// No image was found for this uri, so trying to download it...
					else {
						downloadUrlIntoFile(url, cachedFile);
						callback.onUrlCached(getContentUrlForUri(url));
					}
				} catch (Exception e) {
					callback.onUrlCacheFailure(new CacheException(e));
				}
			}
		});
	}
	
	
	public void writeStreamToCache(String imageUrl, InputStream in) throws IOException {
		File imageFile = getCachedFileReference(imageUrl);
		writeStreamToFile(in, imageFile);
	}
	
	
	public static void writeStreamToFile(InputStream in, File imageFile) throws IOException {
	    if (in == null) {
			throw new IOException("no input");
		}
		
		// Written beside the file first, so a broken download never stands as the cached file
		final File partFile = new File(imageFile.getPath() + ".part");
		// Both streams are closed in finally even when copying fails, and the rename happens only
		// after a complete copy.
		final OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile));
		try {
			copyStream(in, out);
			out.flush();
		} finally {
			out.close();
			in.close();
		}
		if (!partFile.renameTo(imageFile)) {
			throw new IOException("Could not store " + imageFile);
		}
	}
	
	private void downloadUrlIntoFile(String url, File cachedFile) throws IOException {
		InputStream in = downloadUrl(url);
		writeStreamToFile(in, cachedFile);
	}
	
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// read returns -1 at end of stream; only the bytes actually read are written.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
	
	private InputStream downloadUrl(String url) throws IOException {		
		final HttpGet downloadRequest = new HttpGet(url);
		
		// Retry once on I/O failure
		HttpResponse response;
		try {
			// The retry uses a fresh client; a second IOException propagates to the caller.
			response = getHttpClient().execute(downloadRequest);
		} catch (IOException e) {
			response = getHttpClient().execute(downloadRequest);
		}
		// An error or redirect page is not the file, so it is not cached
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Download failed: " + response.getStatusLine());
		}
		// The caller receives the open stream; writeStreamToFile closes it.
		return response.getEntity().getContent();
	}
		
	public String getContentUrlForUri(String url) {
		return CacheContentProvider.constructUri(encodeUrl(url));
	}
	
	private void touchCachedFile(File cachedFile) {
		// Resets the age that deleteOldFiles measures.
		cachedFile.setLastModified(new Date().getTime());
	}
	
	private String encodeUrl(String url) {
		// URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP omits line breaks.
		// Together they keep the result a single valid file name and URI path segment.
		return new String(Base64.encode(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}
	
	private String decodeUrl(String url) {
		return new String(Base64.decode(url, Base64.URL_SAFE | Base64.NO_WRAP));
	}
	
	public File getCachedFileReference(String url) {
		return new File(mCacheDir, encodeUrl(url));
	}
	
	public File getCachedFile(Uri url) {
		return getCachedFile(url, false);
	}
	
	public boolean isUrlCached(String imageUrl) {
		File cachedFile = getCachedFileReference(imageUrl);
		return cachedFile.exists();
	}
	
	public File getCachedFile(Uri path, boolean fetchOnDemand) {
		// The URI path is "/" plus the encoded name; substring(1) drops the slash before the name
		// is resolved in the cache directory.
		File localFile = new File(mCacheDir, path.getPath().substring(1));
		// Rejects paths such as "/../x" that would resolve outside the cache directory.
		if (!isInsideCacheDir(localFile)) {
			throw new IllegalArgumentException("Invalid cache file path: " + path.getPath());
		}
		
		if (!localFile.exists() && fetchOnDemand) {			
			try {
				// Decoding the file name gives back the original URL to download.
				downloadUrlIntoFile(decodeUrl(path.getPath().substring(1)), localFile);
			} catch (IOException e1) {
				// The file reference is returned even if the download failed
			}
		}
		
		return localFile;
	}
	
	private boolean isInsideCacheDir(File file) {
		try {
			// The trailing separator stops a sibling such as "urlcache2" from matching the
			// "urlcache" prefix.
			String base = mCacheDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void deleteAllCachedFiles() {
		String[] children = mCacheDir.list();
	    // Removes every entry except .nomedia, including directories, through deleteFile's
	    // recursion.
	    for (int i = 0; i < children.length; i++) {
	    	if(!children[i].equals(".nomedia")){
	    		File cacheFile = new File(mCacheDir, children[i]);
		        deleteFile(cacheFile);
	    	}
	    }
	}
	
	public boolean deleteCachedFile(String imageUrl) {
		File cachedFile = getCachedFileReference(imageUrl);
		if (cachedFile.exists()) {
			return deleteFile(cachedFile);
		}
		return false;
	}
	
	private boolean deleteFile(File fileOrDirectory) {
		boolean deleted = false;
	    // Children are deleted first because File.delete cannot remove a non-empty directory. The
	    // first failing child stops the walk, and false is returned.
	    if (fileOrDirectory.isDirectory()) {
	        for (String child : fileOrDirectory.list()) {
	            boolean success = deleteFile(new File(fileOrDirectory, child));
	            if (!success) {
	                return deleted;
	            }
	        }
	    }
	    deleted = fileOrDirectory.delete();
	    return deleted;
	}
	
	public void deleteOldFiles() {
		File[] cachedFiles = mCacheDir.listFiles();
		
		for (File cachedFile : cachedFiles) {
			// A file last modified more than MAX_FILE_AGE ago is removed, for example one
			// untouched for eight days; ".nomedia" is always kept.
			long now = System.currentTimeMillis();
			if ((now - cachedFile.lastModified() > MAX_FILE_AGE) && !cachedFile.getName().equals(".nomedia")) {
				deleteFile(cachedFile);
			}
		}
	}

}
