package com.alvavel.oaclient.util;

/**
 * 常量 of the old screens.
 */
public class AppConstants {
	/**
	 * 默认服务器地址 shown by the settings screen until one is saved: none is built in.
	 */
	public static final String URL = "";
	/**
	 * True while a user is logged in in this process.
	 */
	public static boolean loggedIn = false;
}
