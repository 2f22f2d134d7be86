/*
 * Callback methods through which a file download reports sizes and progress as ints, then the
 * finished local File with its name and icon.
 */
package com.elrevan.wifi.base;

import java.io.File;

/**
 * downfile callBack
 */
public interface LoadFileCallBack {
	public void loadFileSize(int fileSize);

	public void loadProgress(int speed);

	public void loadCompleted(File localFile, String fileName, String icon);

	public void loadedFileSize(int progress);
}
