/*
 * Tests GenericCache as handed out by CacheFactory, for the named caches of TestComponent and for
 * session caches found or created by id. Named caches are shared across tests, so the load count
 * is compared with its value at each test's start rather than with a fixed number.
 */
package com.dalmeto.management.config.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.mdm.cache.impl.CacheLoaderImpl;

import java.util.HashMap;

import org.junit.Test;

public class GenericCacheImplTest {

	/** Loads {a=1, b=2}; asked for a missing key k it answers "k!" unless the key is "none". */
	public static class CountingLoader extends CacheLoaderImpl {
		/**
		 * Static so it counts loadData calls across every loader instance the cache manager
		 * creates.
		 */
		static int loads;

		public Object getData(Object key) {
			return "none".equals(key) ? null : key + "!";
		}

		public HashMap loadData() {
			loads++;
			HashMap map = new HashMap();
			map.put("a", "1");
			map.put("b", "2");
			return map;
		}
	}

	/** A loader whose source cannot be read. */
	public static class FailingLoader extends CacheLoaderImpl {
		public Object getData(Object key) {
			return null;
		}

		public HashMap loadData() {
			throw new RuntimeException("no source");
		}
	}

	@Test
	public void whatIsPutStaysWhenTheLoaderFails() {
		GenericCache cache = CacheFactory.getInstance().getCache("TestComponent", "Failing");
		// The put value is expected to survive a loader whose loadData throws, and an unknown key
		// to read as null instead of failing.
		cache.put("ApplicationName", "PartyApp");
		assertEquals("PartyApp", cache.get("ApplicationName"));
		assertNull(cache.get("other"));
	}

	@Test
	public void namedCacheIsSharedAndFilledByItsLoader() {
		GenericCache cache = CacheFactory.getInstance().getCache("TestComponent", "Counting");
		int loads = CountingLoader.loads;
		// The first read runs loadData once, raising the counter by one.
		assertEquals("1", cache.get("a"));
		assertEquals(loads + 1, CountingLoader.loads);

		cache.put("a", "changed");
		// A fresh lookup returns the same shared cache, so the changed value shows through it.
		assertEquals("changed", CacheFactory.getInstance().getCache("TestComponent", "Counting").get("a"));
		cache.invalidate("a");
		// After invalidate the key is absent, so getData answers a! instead of the loaded 1.
		assertEquals("a!", cache.get("a"));
		// c was never loaded, but getData answers c!, so containsKey is true; for none it answers
		// null.
		assertTrue(cache.containsKey("c"));
		assertFalse(cache.containsKey("none"));

		cache.clear();
		// Clearing drops everything, c included, and resets the loaded flag; the next use reloads
		// a and b, giving size 2 and one more loadData call.
		assertEquals(2, cache.size());
		assertEquals("1", cache.get("a"));
		assertEquals(loads + 2, CountingLoader.loads);
		// An unknown cache name is expected to read as null here, not as an exception.
		assertNull(CacheFactory.getInstance().getCache("TestComponent", "Unknown"));
	}

	@Test
	public void sessionCachesAreFoundByIdOrCreated() {
		CacheFactory factory = CacheFactory.getInstance();
		GenericCache session = factory.getSessionCache("TestComponent", "session-1", null);
		assertTrue(session.isEmpty());
		session.put("k", "v");
		// session-1 already exists, so the loader passed here is not used and the stored v comes
		// back.
		assertSame("v", factory.getSessionCache("TestComponent", "session-1", new CountingLoader()).get("k"));

		// The trailing true gives a new cache under the same id: k is gone, so getData answers k!,
		// while a comes from loadData.
		GenericCache fresh = factory.getSessionCache("TestComponent", "session-1", new CountingLoader(), true);
		assertEquals("1", fresh.get("a"));
		assertEquals("k!", fresh.get("k"));
	}
}
