package com.alvavel.oaclient.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地通讯录库: table address (the synchronised contacts of each book, keyed by USERNAME: "public",
 * "organize" or the login name) and address_version (the version of each book). The caller closes
 * the database it gets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private DatabaseHelper(Context context) {
		super(context.getApplicationContext(), "address.db", null, 1);
	}

	public static SQLiteDatabase getDatabase(Context context) {
		return new DatabaseHelper(context).getWritableDatabase();
	}

	public static SQLiteDatabase openDatabase(Context context) {
		return getDatabase(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE address (ID TEXT, PERSON TEXT, JOB TEXT, TEL TEXT, POSTALCODE TEXT,"
				+ " EMAIL TEXT, MOBILE TEXT, INTRODUCTION TEXT, ADDRESS TEXT, USERNAME TEXT, ADDDATE TEXT,"
				+ " TYPE TEXT, FIRSTNAME TEXT, FAMILYNAME TEXT, MIDDLENAME TEXT, NICKNAME TEXT, STREET TEXT,"
				+ " CITY TEXT, PROVINCE TEXT, COUNTRY TEXT, FAX TEXT, COMPANYSTREET TEXT, COMPANYCITY TEXT,"
				+ " COMPANYPOSTCODE TEXT, COMPANYPROVICE TEXT, COMPANYCOUNTRY TEXT, OPERATIONWEB TEXT,"
				+ " OPERATIONPHONE TEXT, OPERATIONFAX TEXT, BEEPPAGER TEXT, COMPANY TEXT, DEPARTMENT TEXT,"
				+ " WEB TEXT, TYPEID TEXT, MSN TEXT, QQ TEXT, unit_code TEXT)");
		db.execSQL("CREATE TABLE address_version (id INTEGER PRIMARY KEY, user_name TEXT, version INTEGER,"
				+ " unit_code TEXT, create_date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
