package com.belraria.oasis.util;

/**
 * The payloads of the corruption messages the boot posts to the VM thread.
 */
public class SqlUtils {

	public static class DatabaseCorruptionMsg {
		public boolean deletedDB;
		public String message;
		public String dBPath;

		public DatabaseCorruptionMsg() {
		}
	}

	public static class FileSystemCorruptionMsg {
		public boolean fsckError;

		public FileSystemCorruptionMsg() {
		}
	}
}
