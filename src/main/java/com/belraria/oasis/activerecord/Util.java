/*
 * Static helpers shared across the package: cached logging switches, property loading, class-name
 * trimming, and packing of a class id and a record id into one long. It also has null-tolerant
 * list helpers and a merger of statement parameter arrays.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

class Util {
	static final String activeRecordPackageName = getPackageName(ActiveRecord.class);
	static final DebugLogger sqlLogger = new DebugLogger(activeRecordPackageName + ".Util.Sql");
	/**
	 * Both flags are snapshots; a change in logger level only takes effect after
	 * reloadLoggerSettings runs, and that method always switches performance logging back off.
	 */
	static boolean sqlLoggingIsOn = sqlLogger.isLoggable(Level.FINE);
	static final DebugLogger performanceLogger = new DebugLogger(activeRecordPackageName + ".Util.Performance");
	static boolean performanceLoggingIsOn = false;
	
	static void reloadLoggerSettings() {
		sqlLoggingIsOn = sqlLogger.isLoggable(Level.FINE);
		performanceLoggingIsOn = false;
	}
	
	static final Object[] INVOKE_NO_PARAM = new Object[0];

	/**
	 * Returns null, not an empty Properties, when the file can't be read, so callers must check.
	 */
	static Properties loadProperties(String fileName) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			p.load(in);
		} catch (IOException e) {
			ActiveRecordException.log("Can't load config.file " + fileName);
			return null;
		}
		return p;
	}
	
	/**
	 * Gives null for a class in the default package, where the name has no dot.
	 */
	static String getPackageName(Class<?> klass) {
		String className = klass.getName();
		final int lastDot = className.lastIndexOf('.');
		if (lastDot != -1)
			return className.substring(0, lastDot);
		else
			return null;
	}

	static String getShortClassName(Class<?> klass) {
		String className = klass.getName();
		final int lastDot = className.lastIndexOf('.');
		if (lastDot != -1)
			return className.substring(lastDot + 1);
		else
			return className;
	}

	// handle inner classes
	static String getVeryShortClassName(Class<?> klass) {
		String className = getShortClassName(klass);
		final int lastDollar = className.lastIndexOf('$');
		if (lastDollar != -1)
			return className.substring(lastDollar + 1);
		else
			return className;
	}

	/**
	 * The record id fills the low 40 bits and the class id sits above them. For example, makeId(3,
	 * 5) is 3 * 2^40 + 5 = 3298534883333. Record ids above 2^40 - 1 lose their high bits.
	 */
	static long makeId(long classId, long recordId) {
		return (classId << 40) | (recordId & 0xFFFFFFFFFFL);
	}

	static long getRecordId(long id) {
		return id & 0xFFFFFFFFFFL;
	}

	/**
	 * This inverts makeId: getClassId(3298534883333) gives 3, and getRecordId gives 5 for the same
	 * id.
	 */
	static int getClassId(long id) {
		return (int) (id >> 40);
	}

	static <T> List<T> asList(T ... t) {
		return Arrays.asList(t);
	}

	static <T> List<Class<? extends ActiveRecordBase>> asList(Class<? extends ActiveRecordBase> ... t) {
		return Arrays.asList(t);
	}

	/**
	 * The trace includes this method's own frame at the top.
	 */
	static String stackToString() {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		new Exception().printStackTrace(printWriter);
		return writer.toString();
	}

	static <T> List<T> asList(final Iterator<T> it) {
		List<T> list = new ArrayList<T>();
		while (it.hasNext())
			list.add(it.next());
		return list;
	}
	
	/**
	 * The caller must hold o's monitor, as Object.wait requires. An interrupt ends the wait
	 * silently.
	 */
	static void wait(Object o) {
		try {
			o.wait();
		} catch (InterruptedException e) {}
	}
	
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
	
	static void join(Thread t) {
		try {
			t.join();
		} catch (InterruptedException e) {}
	}

	/**
	 * Two nulls count as equal; otherwise o1's equals decides.
	 */
	static boolean equal(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		}
		return o1.equals(o2);
	}
	
	static <T> T getFirst(List<T> list) {
		return (list != null && !list.isEmpty()) ? list.get(0) : null;
	}

	/**
	 * Get the size of a list, returning 0 if it's null
	 * @param list the list
	 * @return the size
	 */
	static int getCount(List<?> list) {
		return (list == null) ? 0 : list.size();	
	}
	
	/**
	 * Safely get an element from a list whose size may change at any time
	 * @param list the list
	 * @param index the index
	 * @return the element
	 */
	static <T> T getSafe(List<T> list, int index) {
		if (list == null) {
			return null;
		}
		
		// Locking the list only excludes writers that also synchronize on the same list object.
		synchronized(list) {
			if (list.size() > index) {
				return list.get(index);
			} else {
				return null;
			}
		}
	}

	/**
	 * If list is null, return an empty list, else return the list.
	 * @param list the list
	 * @return the list
	 */
	static <T> List<T> getNonNullList(List<T> list) {
		return (list == null) ? new ArrayList<T>() : list;
	}

	/**
	 * Copy a list; a null list gives an empty copy.
	 * @param list the original
	 * @return the copy
	 */
	static <T> List<T> dupNonNullList(List<T> list) {
		List<T> result = new ArrayList<T>();
		if (list != null) {
			synchronized (list) {
				result.addAll(list);
			}
		}		
		
		return result;
	}
	
	/**
	 * When one side is empty, the other array itself is returned, not a copy, and two empty inputs
	 * give params2, which may be null. With lengths 2 and 3, the result has length 5 and params2
	 * starts at index 2.
	 */
	static Object[] mergeParams(Object[] params1, Object[] params2) {
		int size1 = (params1 == null) ? 0 : params1.length;
		int size2 = (params2 == null) ? 0 : params2.length;
		if (size1 == 0)
			return params2;
		else if (size2 == 0)
			return params1;
		Object[] mergedParams = new Object[size1 + size2];
		System.arraycopy(params1, 0, mergedParams, 0, size1);
		System.arraycopy(params2, 0, mergedParams, size1, size2);
		return mergedParams;
	}

	/**
	 * If any of the three arrays is empty, the two-array form handles the other two, with the same
	 * sharing of the returned array.
	 */
	static Object[] mergeParams(Object[] params1, Object[] params2, Object[] params3) {
		int size1 = (params1 == null) ? 0 : params1.length;
		if (size1 == 0)
			return Util.mergeParams(params2, params3);
		int size2 = (params2 == null) ? 0 : params2.length;
		if (size2 == 0)
			return Util.mergeParams(params1, params3);
		int size3 = (params3 == null) ? 0 : params3.length;
		if (size3 == 0)
			return Util.mergeParams(params1, params2);

		Object[] mergedParams = new Object[size1 + size2 + size3];
		System.arraycopy(params1, 0, mergedParams, 0, size1);
		System.arraycopy(params2, 0, mergedParams, size1, size2);
		System.arraycopy(params3, 0, mergedParams, size1 + size2, size3);
		return mergedParams;
	}

}
