/*
 * Unity activity that implements CabinetGuruUtil by turning each download request into
 * DownloadInfo entries and handing them to one shared TaskExecute. That task is reused while it is
 * paused or running, and recycled and replaced once it has finished. Decompression runs on
 * background threads tracked by a counter that isDecompressComplete polls. Alipay payments run on
 * a worker thread, and their result returns through mHandler to a Unity GameObject via
 * sendMessageToCSharp. Notification, directory and MD5 calls forward to helper classes, and
 * onDestroy releases the download task.
 */
package com.pribeno.cabinetguru;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alipay.sdk.app.PayTask;
import com.pribeno.cabinetguru.decompress.CompressTask;
import com.pribeno.cabinetguru.decompress.DecompressTask;
import com.pribeno.cabinetguru.download.DownloadTaskAsync;
import com.pribeno.cabinetguru.download.TaskExecute;
import com.pribeno.cabinetguru.notification.UnityNotificationManager;
import com.pribeno.cabinetguru.repository.model.DownloadInfo;
import com.pribeno.cabinetguru.repository.model.DownloadLabel;
import com.pribeno.cabinetguru.system.ApkUtils;
import com.pribeno.cabinetguru.system.SignUtils;
import com.pribeno.cabinetguru.tools.MediaScanner;
import com.pribeno.cabinetguru.tools.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends UnityPlayerActivity implements CabinetGuruUtil {

	/**
	 * Message.what value that marks an Alipay result for mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private final static String BASIC_RES_PATH = "http://wap.apk.anzhi.com/data2/apk/201609/05/f06abcb0e2cba4c8ce2301c4b437a492_72932500.apk";
	private final static String REGION_RES_PATH = "http://wap.apk.anzhi.com/data2/apk/201609/05/f06abcb0e2cba4c8ce2301c4b437a492_72932500.apk";
	
	/**
	 * Number of decompressFile calls not yet finished; the same object is also the lock that lets
	 * only one unpack run at a time.
	 */
	private final AtomicInteger decompressRunning = new AtomicInteger();
	/**
	 * The single active download task; it is null before the first download and after onDestroy,
	 * and download() replaces it once it has finished.
	 */
	private TaskExecute downloadTask;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				sendMessageToCSharp("PayCamera","PayOrderCallback", (String) msg.obj );
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Starts the given entries as one task unless a task already exists. A paused task is resumed
	 * and a running task is left alone, and in both cases downloadInfoSet is dropped. A finished
	 * task is recycled first; in any other state the old reference is simply replaced by a new
	 * task.
	 */
	private void download(String taskTitle, boolean isShowProgress, List<DownloadInfo> downloadInfoSet) {
		
		if(downloadTask != null){
			if (downloadTask.isDownloadPaused()){ //下载暂停
				System.out.println("isDownloadPaused");
				downloadTask.continueAllTask();
				return ;
			} else if (downloadTask.isDownloadRunning() == true){ //下载中，直接返回
				System.out.println("isDownloadRunning");
				return ;
			} else if (downloadTask.isDownloadFinished(null)){ //下载完成
				System.out.println("isDownloadFinished");
				downloadTask.recycle();
			}
		}
		
		downloadTask = DownloadTaskAsync.createTask();
		downloadTask.executeTask(taskTitle, isShowProgress, downloadInfoSet);
	}
	
	@Override
	public void basicDownload(String fileUrl, String outputPath, boolean isShowProgress, int showPercent) {
		// An empty or null outputPath does nothing. Both the final file and its partial copy are
		// deleted first, so each call starts over rather than resuming; the data goes to
		// outputPath plus .tmp, e.g. data/basic.pak becomes data/basic.pak.tmp.
		if (TextUtils.isEmpty(outputPath) == false) {
			
			File outputFile = new File(outputPath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
            
			final String tmpOutputPath = outputPath + ".tmp";
            File tmpOutputFile = new File(tmpOutputPath);
            if (tmpOutputFile.exists()) {
           	 tmpOutputFile.delete();
            }
            
    		// The entry is queued only when Utils.isFileExisted reports the .tmp path absent after
    		// the delete.
    		if (Utils.isFileExisted(tmpOutputPath) == false) {
    			
    			List<DownloadInfo> downloadInfoSet = new ArrayList<DownloadInfo>(1);
    			final String showStr = "美橱绘";
    			// Shown progress uses the BASIC label; hidden progress uses FORCE_BASIC.
    			final DownloadLabel downloadLabel = (isShowProgress?DownloadLabel.BASIC:DownloadLabel.FORCE_BASIC);
    			
    			downloadInfoSet.add(new DownloadInfo(fileUrl, tmpOutputPath, downloadLabel, showPercent));
    			this.download(showStr, isShowProgress, downloadInfoSet);
    		}
		}
	}

	@Override
	public void appAndBasicDownload(String appUrl, String appName, String appMd5, int appShowProgress, String basicUrl, String basicName, int basicShowProgress) {
		// Builds up to two entries, one for each non-empty name, and starts them together under
		// one title; if both names are empty, nothing is started.
		try {
			List<DownloadInfo> downloadInfoSet = new ArrayList<DownloadInfo>(2);
			
			if (TextUtils.isEmpty(appName) == false) {
				
				File appFile = new File(appName);
	            if (appFile.exists()) {
	            	appFile.delete();
	            }
	            
	            if (Utils.isFileExisted(appName) == false && !appUrl.isEmpty()) {
	    			
	            	// The app file is written straight to appName with no .tmp step, labelled by
	            	// its file type and carrying appMd5.
	            	DownloadInfo appDownloadInfo = new DownloadInfo(appUrl, appName, 
	            			DownloadLabel.fromName(Utils.getFileTypeFromPath(appName)), appShowProgress);
	            	appDownloadInfo.setMd5(appMd5);
	            	downloadInfoSet.add(appDownloadInfo);
	    		}
			}
			
			if (TextUtils.isEmpty(basicName) == false) {
				
				File basicFile = new File(basicName);
	            if (basicFile.exists()) {
	            	basicFile.delete();
	            }
	            
				final String tmpBasicName = basicName + ".tmp";
	            File tmpBasicFile = new File(tmpBasicName);
	            if (tmpBasicFile.exists()) {
	            	tmpBasicFile.delete();
	            }
	            
	            if (Utils.isFileExisted(tmpBasicName) == false && !basicUrl.isEmpty()) {
	                // Unlike the app file, the basic resource goes to basicName plus .tmp and is
	                // labelled APK_RES.
	                downloadInfoSet.add(new DownloadInfo(basicUrl, tmpBasicName, DownloadLabel.APK_RES, basicShowProgress));
	    		}
			}
            
            if (downloadInfoSet.isEmpty() == false) {
            	// Progress goes to the notification here whatever appShowProgress and
            	// basicShowProgress say; those values only travel inside each entry.
            	this.download("美橱绘", DownloadTaskAsync.TO_NOTIFICATION, downloadInfoSet);
            }

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException anywhere above is printed, and the whole request,
			// including any entry already built, is dropped.
			e.printStackTrace();
		}  
	}

	@Override
	public void regionDownload(String url, String fileName, String regionId, int showProgress) {
		if (TextUtils.isEmpty(fileName) == false) {
	        
	        File regionFile = new File(fileName);
            if (regionFile.exists()) {
            	regionFile.delete();
            }
            
            // As in basicDownload, the final and .tmp files are removed and the package is fetched
            // to fileName plus .tmp. It is tagged REGION with regionId and reports progress to
            // Unity (TO_U3D) rather than to a notification.
            final String tmpRegionName = fileName + ".tmp";
            
            File tmpRegionFile = new File(tmpRegionName);
            if (tmpRegionFile.exists()) {
            	tmpRegionFile.delete();
            }
            
            if (Utils.isFileExisted(tmpRegionName) == false) {
            	
    			final String showStr = "美橱绘地区离线包";
    			List<DownloadInfo> downloadInfoSet = new ArrayList<DownloadInfo>(1);
    			DownloadInfo regionDownloadInfo = new DownloadInfo(url, tmpRegionName, DownloadLabel.REGION, showProgress);
    			regionDownloadInfo.setRegionCode(regionId);
                downloadInfoSet.add(regionDownloadInfo);
    			this.download(showStr, DownloadTaskAsync.TO_U3D, downloadInfoSet);
            }
		}
	}
	
	@Override
	public void stopDownload(String downloadId) {
		// With no task yet, stopping is a no-op.
		if (downloadTask != null)
			downloadTask.stopDownload(downloadId);
	}

	@Override
	public void appDownload(String url, String fileName, String destFileMd5,
			int showProgress) {
        // Passing a null basicName makes TextUtils.isEmpty skip the basic branch, so only the app
        // entry is queued.
        this.appAndBasicDownload(url, fileName, destFileMd5, showProgress, null, null, 0);
	}

	@Override
	public void decompressFile(final String resPath, final String destPath) {
		
		// decompressRunning counts the call before the thread starts, so a poll right after this call
		// reads false; a call made while one is running unpacks once that one is done.
		decompressRunning.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (decompressRunning) {
					DecompressTask decompressTask = new DecompressTask(resPath, destPath);
					decompressTask.decompress();
				}
				// Decremented only after the lock is released, so the count reaches 0 only once
				// the last queued unpack has finished.
				decompressRunning.decrementAndGet();
			}
		}).start();
	}
	
	@Override
	public void compressFile(String destName, String[] resName) {
		
		try {
			CompressTask.Compress(destName, resName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isDecompressComplete() {
		// True when no decompressFile call is outstanding. For example, two calls make the count
		// 2; after one finishes it is 1 and this returns false, and after both it is 0 and this
		// returns true.
		return (decompressRunning.get() == 0 ? true:false);
	}
	
	@Override
	public boolean isDownloadFinished(String downloadId) {
		// Reports true when no task exists, which includes before any download and after
		// onDestroy.
		return (downloadTask == null || downloadTask.isDownloadFinished(downloadId));
	}
	
	@Override
	public String getApkMd5() {
		// Hashes the file at the source APK path that ApkUtils returns for package
		// com.Pribeno.CabinetGuru, looked up through the application context.
		return SignUtils.getMd5ByFile(ApkUtils.getSourceApkPath(CabinetGuruApplication.getContext(), "com.Pribeno.CabinetGuru"));
	}
	
	@Override
	public String getDownloadFileDir() {
		return Utils.getDownloadFileDir();
	}
	
	@Override
	public String getScreenshotDir() {
		return Utils.getScreenshotDir();
	}
	
	@Override
	public String getUserDataDir() {
		return Utils.getUserDataDir();
	}

	@Override
	public String getRegionDir() {
		return Utils.getRegionDir();
	}
	
	/**
	 * Static so that code without the activity can reach it; Unity finds gameObject by name and
	 * calls methodName with message as its one string argument.
	 */
	public static void sendMessageToCSharp(String gameObject, String methodName, String message) {
		UnityPlayer.UnitySendMessage(gameObject, methodName, message);
	}

	@Override
	public void SetNotification(int id, long delayMs, String title, String msg, String ticker, int sound, int vibrate,
                                int lights, String resname, String iconResource,int color,int push_delay_after_Pause, String HandlerClass) {
		// Passes every argument through unchanged; scheduling and id handling live in
		// UnityNotificationManager.
		UnityNotificationManager.setNotification(id,delayMs,title,msg,ticker,sound,vibrate,lights,resname,iconResource,color,
				push_delay_after_Pause,HandlerClass);
	}

	@Override
	public void SetRepeatingNotification(int id, long delay, String title, String msg, String ticker, long rep,
                                         int sound, int vibrate, int lights, String resname, String iconResource,int color,String HandlerClass) {
		UnityNotificationManager.setRepeatingNotification(id,delay,title,msg,ticker,rep,sound,vibrate,lights,resname,
				iconResource,color,HandlerClass);
	}

	@Override
	public void CancelNotification(int id) {
		UnityNotificationManager.cancelNotification(id);
	}

	@Override
	public void sendPayInfoWithAlipay(String strPayInfo) {
		final String payInfo = strPayInfo;
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the payment ends, which is why it runs on its own
				// thread; the result string then crosses to the main thread through mHandler.
				PayTask alipay = new PayTask(MainActivity.this);
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	@Override
	public boolean insertImageToGallery(String sImgFilePath, String imageName, String description) {
		MediaScanner mediaScanner = new MediaScanner(MainActivity.this);
		final String[] filePaths = {sImgFilePath};
        // The MIME type is always the one for png whatever the file's extension, and imageName and
        // description are not used.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
        final String[] mimeTypes = {mimeType};
        mediaScanner.scanFiles(filePaths, mimeTypes);
		// Returns true as soon as the scan is requested, not when it completes or succeeds.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		
		if (downloadTask != null) {
			downloadTask.recycle();
		}
		// Clearing the field makes isDownloadFinished return true and makes the next download
		// build a fresh task.
		downloadTask = null;
		
		super.onDestroy();
	}
}
