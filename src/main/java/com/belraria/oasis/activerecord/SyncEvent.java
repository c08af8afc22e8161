package com.belraria.oasis.activerecord;

/**
 * What a sync reads from a tracked table: which rows changed or were deleted, and when.
 */
public class SyncEvent {

	public enum Type {
		CHANGED, DELETED;
	}

	/**
	 * One changed or deleted row: its id and the modification number it was changed or deleted at.
	 */
	public static class Row {
		public final SyncEvent.Type type;
		public final long modNum;
		public final long id;

		public Row(SyncEvent.Type type, long modNum, long id) {
			this.type = type;
			this.modNum = modNum;
			this.id = id;
		}
	}
}
