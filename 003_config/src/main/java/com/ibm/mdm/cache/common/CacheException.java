package com.ibm.mdm.cache.common;

/**
 * Thrown by the cache API when a cache cannot be found, created or filled.
 */
@SuppressWarnings("serial")
public class CacheException extends Exception {

	public CacheException(String message) {
		super(message);
	}

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
