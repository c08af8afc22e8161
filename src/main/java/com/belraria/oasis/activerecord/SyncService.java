package com.belraria.oasis.activerecord;

/**
 * The sync system tables: _SyncService names the services a database syncs with, and
 * _SyncServiceStatus keeps a number (such as the last modification number synced) per service
 * name.
 */
class SyncService {
	private static volatile SystemTable table;
	private static volatile SystemTable statusTable;

	static SystemTable getTable() {
		if (table == null) {
			synchronized (SyncService.class) {
				if (table == null) {
					table = new SystemTable(SystemTable.SYNC_SERVICE_NAME) {
						@Override
						void addColumns() {
							super.addColumns();
							addColumn(DynamicColumn.name);
						}
					};
				}
			}
		}
		return table;
	}

	static SystemTable getStatusTable() {
		if (statusTable == null) {
			synchronized (SyncService.class) {
				if (statusTable == null) {
					statusTable = new SystemTable(SystemTable.SYNC_SERVICE_STATUS_NAME) {
						@Override
						void addColumns() {
							super.addColumns();
							addColumn(DynamicColumn.name);
							addColumn(DynamicColumn.number);
						}
					};
				}
			}
		}
		return statusTable;
	}
}
