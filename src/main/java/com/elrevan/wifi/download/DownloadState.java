/*
 * The states a download task can be in, from initialization to finished.
 */
package com.elrevan.wifi.download;

public enum DownloadState {
	INITIALIZE, DOWNLOADING, FAILED, FINISHED, PAUSE;
}
