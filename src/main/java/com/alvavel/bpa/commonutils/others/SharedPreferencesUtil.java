/*
 * Reads and writes login and app settings in the private "login_user_info" preferences file. The
 * constructor opens the file and keeps one Editor; each setter puts one value and commits
 * synchronously, and each getter returns the stored value or a fixed default when the key is
 * absent. getServerUrl picks from three sources: a stored value wins, then the application's
 * manifest metadata, then a built-in address. setParams and getParams choose the typed put or get
 * from the runtime class of the value passed.
 */
package com.alvavel.bpa.commonutils.others;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 配置参数管理类
 */
public class SharedPreferencesUtil {
	/**
	 * Kept only so getServerUrl can read manifest metadata when the Context is an Activity.
	 */
	private Context context;
	private SharedPreferences sp;
	/**
	 * One Editor is shared by all setters; because every setter commits right after its put, no
	 * change is left pending between calls.
	 */
	private SharedPreferences.Editor editor;
	
	public SharedPreferencesUtil(Context context){
		this.context = context;
		// Every instance opens the same file name, so values written through one instance are
		// visible to the others.
		sp = context.getSharedPreferences("login_user_info", Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	public void setIsChargeLiscense(boolean flag){
		editor.putBoolean("isChargeLiscense", flag);
		editor.commit();
	}
	public boolean isChargeLiscense(){
		return sp.getBoolean("isChargeLiscense", false);
	}
	public void setIsAcceptPush(boolean flag){
		editor.putBoolean("isAcceptPush", flag);
		editor.commit();
	}
	public boolean getIsAcceptPush(){
		// Defaults to true, so push counts as accepted until false is stored.
		return sp.getBoolean("isAcceptPush", true);
	}
	public void setShareIds(String ids){
		editor.putString("shareIds", ids);
		editor.commit();
	}
	public String getShareIds(){
		return sp.getString("shareIds", "");
	}
	public void setHasMobile(int hasMobile){
		editor.putInt("hasMobile", hasMobile);
		editor.commit();
	}
	public int getHasMobile(){
		// An absent value reads as 1.
		return sp.getInt("hasMobile", 1);
	}
	public void setEnterpriseNum(String enterpriseNum){
		editor.putString("enterpriseNum", enterpriseNum);
		editor.commit();
	}
	public String getEnterpriseNum(){
		return sp.getString("enterpriseNum", "");
	}
	public void setAccount(String Account){
		editor.putString("account", Account);
		editor.commit();
	}
	public String getAccount(){
		return sp.getString("account", "");
	}
	public void setUserName(String userName){
		editor.putString("userName", userName);
		editor.commit();
	}
	public String getUserName(){
		return sp.getString("userName", "");
	}
	public void setPhotoMaxSize(int maxSize){
		editor.putInt("photoMaxSize", maxSize);
		editor.commit();
	}
	public int getPhotoMaxSize(){
		// Both photo settings read -1 when never stored, which marks them as unset.
		return sp.getInt("photoMaxSize", -1);
	}
	public void setPhotoQuality(int photoQuality){
		editor.putInt("photoQuality", photoQuality);
		editor.commit();
	}
	public int getPhotoQuality(){
		return sp.getInt("photoQuality", -1);
	}
	public void setTel(String tel){
		editor.putString("tel", tel);
		editor.commit();
	}
	public String getTel(){
		return sp.getString("tel", "");
	}
	public void setPwd(String pwd){
		editor.putString("pwd", pwd);
		editor.commit();
	}
	public String getPwd(){
		return sp.getString("pwd", "");
	}
	public String getSkey(){
		return sp.getString("skey", "");
	}
	public void setSkey(String key){
		editor.putString("skey", key);
		editor.commit();
	}
	/**
	 * 返回是否第一次登录
	 */
	public boolean getIsFirstLogin(){
		// Reads true until setIsFirstLogin(false) is stored; getIsFirstIn works the same way with
		// its own key.
		return sp.getBoolean("isFirstLogin", true);
	}
	/**
	 * 设置是否第一次登录
	 */
	public void setIsFirstLogin(boolean isFirstTime){
		// Commits in the same chained call, like the other setters.
		editor.putBoolean("isFirstLogin", isFirstTime).commit();
	}
	/**
	 * 返回是否第一次启动app
	 */
	public boolean getIsFirstIn(){
		return sp.getBoolean("isFirstIn", true);
	}
	/**
	 * 设置是否第一次启动app
	 */
	public void setIsFirstIn(boolean isFirstTime){
		editor.putBoolean("isFirstIn", isFirstTime).commit();
	}
	/**
	 * 获取是否记住密码
	 */
	public boolean getIsRememberPwd(){
		// With no stored choice, the password counts as remembered.
		return sp.getBoolean("isRememberPwd", true);
	}
	/**
	 * 设置是否记住密码
	 */
	public void setIsRememberPwd(boolean isRememberPwd){
		editor.putBoolean("isRememberPwd", isRememberPwd);
		editor.commit();
	}
	public void setServerUrl(String ip){
		editor.putString("serverUrl", ip);
		editor.commit();
	}
	/**
	 * Metadata is read only when the Context is an Activity. A missing bundle leaves url empty,
	 * and a NameNotFoundException is printed and ignored, so both cases fall through to the
	 * built-in address.
	 */
	public String getServerUrl(){
		String url = "";
		try {
			if(context instanceof Activity){
				Activity ct = (Activity) context;
				Bundle metaData = ct.getPackageManager()
						.getApplicationInfo(ct.getPackageName(),
								PackageManager.GET_META_DATA).metaData;
				if(metaData != null){
					url = metaData.getString("serverUrl");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Bundle.getString returns null for a missing key, so null and empty are both replaced by
		// the default.
		if(url == null || "".equals(url)){
			url = "http://192.168.0.188:8088/oa/";
		}
		// A stored value overrides the computed fallback. For example, after setServerUrl("a")
		// this returns "a" whatever the metadata says; with nothing stored and no metadata, it
		// returns the built-in address.
		return sp.getString("serverUrl", url);
	}
	/**
	 * 设置sp中的key-value
	 */
	public void setParams(String key,Object value){
		// The dispatch uses the simple class name. A value of any other type, such as a Double, is
		// not put, but commit still runs and the key keeps its old value. A null value throws
		// NullPointerException.
		String type = value.getClass().getSimpleName();
		if("String".equals(type)){
			editor.putString(key, (String)value);
		}else if("Integer".equals(type)){
			editor.putInt(key, (Integer)value);
		}else if("Float".equals(type)){
			editor.putFloat(key, (Float)value);
		}else if("Long".equals(type)){
			editor.putLong(key, (Long)value);
		}else if("Boolean".equals(type)){
			editor.putBoolean(key, (Boolean)value);
		}
		editor.commit();
	}
	/**
	 * 获取sp中值，类型目前只限于以下几种类型int String float等,如果要扩展自行增加
	 * @param key sp中对象的key
	 * @param defaultValue 必须需要一个默认值，用来判断类型
	 */
	public Object getParams(String key,Object defaultValue){
		// The default picks the getter, so getParams("k", 0) returns an Integer, and a Double
		// default returns null. If the stored value's type differs from the default's,
		// SharedPreferences throws ClassCastException.
		String type = defaultValue.getClass().getSimpleName();
		if("String".equals(type)){
			return sp.getString(key, (String)defaultValue);
		}else if("Integer".equals(type)){
			return sp.getInt(key, (Integer)defaultValue);
		}else if("Float".equals(type)){
			return sp.getFloat(key, (Float)defaultValue);
		}else if("Long".equals(type)){
			return sp.getLong(key, (Long)defaultValue);
		}else if("Boolean".equals(type)){
			return sp.getBoolean(key, (Boolean)defaultValue);
		}
		return null;
	}
}
