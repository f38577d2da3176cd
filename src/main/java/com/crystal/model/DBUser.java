/*
 * Names the columns of the stored user table; the nested class adds BaseColumns' _ID and _COUNT to
 * username, password and a saved flag.
 */
package com.crystal.model;

import android.provider.BaseColumns;

public final class DBUser {
	public DBUser() {}

	public static final class User implements BaseColumns {
		public User() {}

		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String ISSAVED = "issaved";
	}
}
