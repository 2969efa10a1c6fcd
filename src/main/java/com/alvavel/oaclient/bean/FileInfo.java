package com.alvavel.oaclient.bean;

/**
 * A file or folder on the device, as listed by FileUtils.getFiles.
 */
public class FileInfo {
	public String Name;
	public boolean IsDirectory;
	public String Path;
	public long Size;
}
