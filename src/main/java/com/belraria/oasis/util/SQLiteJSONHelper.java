package com.belraria.oasis.util;

/**
 * Holder of what a list query keeps of its rows between runs.
 */
public class SQLiteJSONHelper {

	/** The ids and JSON strings of a list query's rows, in list order. */
	public static class RecordCache {
		private long[] ids;
		private String[] json;

		public RecordCache() {
		}

		public RecordCache(long[] ids, String[] json) {
			this.ids = ids;
			this.json = json;
		}

		public long[] getIds() {
			return ids;
		}

		public String[] getJSON() {
			return json;
		}

		public void set(long[] ids, String[] json) {
			this.ids = ids;
			this.json = json;
		}
	}
}
