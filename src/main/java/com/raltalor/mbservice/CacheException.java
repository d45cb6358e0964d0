package com.raltalor.mbservice;

/**
 * Any failure of caching a URL, wrapped for the cache's callback.
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes the cause's toString, so callers see the cause's class and text.
	 */
	public CacheException(Throwable cause) {
		super(cause);
	}
}
