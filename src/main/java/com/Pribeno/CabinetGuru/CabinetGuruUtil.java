/*
 * Declares the calls the host activity exposes to the Unity side: queueing app, basic-resource and
 * region downloads, zipping and unzipping files with a poll for completion, returning storage
 * directories and the package MD5, scheduling and cancelling local notifications, adding an image
 * to the gallery and starting an Alipay payment. Download control also comes in through
 * DownloadTask.
 */
package com.pribeno.cabinetguru;

import com.pribeno.cabinetguru.download.DownloadTask;

public interface CabinetGuruUtil extends DownloadTask{
	public void appDownload(String url, String fileName, String destFileMd5, int showProgress);
	public void basicDownload(String url, String fileName, boolean showProgress, int showPercent);
	public void regionDownload(String url, String fileName, String regionId, int showProgress);
	/**
	 * Each of the two downloads has its own URL, target path and progress setting; MainActivity
	 * queues both in one task and skips either one whose name is empty.
	 */
	public void appAndBasicDownload(String appUrl, String appName, String appMd5, int appShowProgress, String basicUrl, String basicName, int basicShowProgress);
	public void decompressFile(String resPkgPath, String desPath);
	public void compressFile(String destName, String[] resName);
	public boolean isDecompressComplete();
	public String getApkMd5();
	public String getDownloadFileDir();
	public String getScreenshotDir();
	public String getUserDataDir();
	public String getRegionDir();
	public void SetNotification(int id, long delayMs, String title, String msg, String ticker, int sound, int vibrate, int lights, String resname, String iconResource,int color,int push_delay_after_Pause,String HandlerClass);
	public void SetRepeatingNotification(int id, long delay, String title, String msg, String ticker, long rep, int sound, int vibrate, int lights, String resname, String iconResource,int color,String HandlerClass);
	public void CancelNotification(int id);
	public boolean insertImageToGallery(String strImgPath, String strName, String strDescription);
	public void sendPayInfoWithAlipay(String strPayInfo);
}
