/*
 * Connects the host Activity to the expansion-file download service. Check builds a PendingIntent
 * that relaunches the caller's own activity and asks the marshaller to start the service. If a
 * download is needed, it creates a client stub on the UI thread and connects it.
 * onServiceConnected then builds the service proxy that the resume, pause and abort methods use.
 * Service callbacks store the state and progress that the getters return, and the first completed
 * state starts UnityDownloaderActivity. The host must forward onResume and onStop so the stub
 * reconnects and disconnects with its lifecycle.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class UnityDownloaderClient implements IDownloaderClient
{
	private static final String TAG = "UnityDownloaderClient";
	
	private DownloadProgressInfo progressInfo;
	private IStub m_DownloaderClientStub;
	
	private IDownloaderService m_RemoteService;
	
	private Activity m_PlayerActivity;
	
	/**
	 * Holds the last state the service reported, and stays idle until the first
	 * onDownloadStateChanged callback.
	 */
	private int m_DownloadState = STATE_IDLE;
	
	/**
	 * Ensures completion is handled only once, even if STATE_COMPLETED arrives more than once.
	 */
	private boolean m_IsLoadedActivity = false;
	public static boolean isComplete = false;
	
	public void Check(Activity PlayerActivity)
	{
		Log.e(TAG, "Check");
		
		m_PlayerActivity = PlayerActivity;
		
		try 
		{
			Class UnityActivity = PlayerActivity.getClass();
			
			// The intent targets the caller's own class, so the service's PendingIntent brings
			// back the same activity.
			Intent launchIntent = new Intent(m_PlayerActivity,UnityActivity);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// FLAG_UPDATE_CURRENT lets a later Check replace the extras of an existing
			// PendingIntent with request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(
				m_PlayerActivity,
				0, 
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
			);

			// If this throws NameNotFoundException, no stub is created and the control methods
			// below stay no-ops.
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
				m_PlayerActivity,
				pendingIntent, 
				UnityDownloaderService.class
			);
			
			Log.e(TAG, "startResult:" + startResult + "  0");
			// any result other than 0 means the expansion files still have to be fetched
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The stub is created and connected on the UI thread.
				PlayerActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						initializeDownloadUI();
					}
				});
			}
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	}

	public void onResume()
	{
		// The stub stays null unless a download was required, so both lifecycle hooks do nothing
		// in that case.
		if (null != m_DownloaderClientStub)
		{
			m_DownloaderClientStub.connect(m_PlayerActivity);
		}
		Log.e(TAG, "onResume");
	}

	public void onStop()
	{
		if (null != m_DownloaderClientStub)
		{
			m_DownloaderClientStub.disconnect(m_PlayerActivity);
		}
		Log.e(TAG, "onStop");
	}
	
	public void resumeDownload(boolean set) 
	{
		// Both checks are needed because m_RemoteService is only set once onServiceConnected has
		// run after the stub connects.
		if (m_DownloaderClientStub != null && m_RemoteService != null) 
		{
			// Passing true allows downloads over cellular before the service is asked to continue.
			if(set)
				m_RemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		    m_RemoteService.requestContinueDownload();
	    }
		Log.e(TAG, "resumeDownload");
	}

	public void pauseDownload()
	{
		if (m_DownloaderClientStub != null && m_RemoteService != null) 
		{
	        m_RemoteService.requestPauseDownload();
	    }
		Log.e(TAG, "pauseDownload");
	}

	public void abortDownload()
	{
		if (m_DownloaderClientStub != null && m_RemoteService != null) 
		{
	        m_RemoteService.requestAbortDownload();
	    }
		Log.e(TAG, "abortDownload");
	}

	public int getDownloadState()
	{
		Log.e(TAG, "getDownloadState:" + m_DownloadState);
		return m_DownloadState;
	}

	public boolean getIsFinish()
	{
		Log.e(TAG, "getIsFinish");
		return isComplete;
	}
	
	public DownloadProgressInfo GetProgressInfo()
	{
		// Before the first progress callback, callers get a placeholder object instead of null.
		if(progressInfo == null)
			progressInfo = new DownloadProgressInfo( 1,  0, 0,  0);
		Log.e(TAG, "DownloadProgressInfo");
		return progressInfo;
	}

	public void initializeDownloadUI()
	{
		m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
		m_DownloaderClientStub.connect(m_PlayerActivity);

		Log.e(TAG, "initializeDownloadUI");
	}
	
	@Override
	public void onServiceConnected(Messenger m)
	{
		m_RemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this client's messenger so the service can send state and progress callbacks
		// back here.
		m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());

		Log.e(TAG, "onServiceConnected");
	}

	@Override
	public void onDownloadStateChanged(int NewState)
	{
		m_DownloadState = NewState;
		
		Log.e(TAG, ">>> onDownloadStateChanged:" + NewState);
		
		if( NewState == STATE_COMPLETED && m_IsLoadedActivity == false )
		{
			m_IsLoadedActivity = true;
			// Disconnects before switching activities, so this client gets no further callbacks.
			m_DownloaderClientStub.disconnect(m_PlayerActivity);
			LaunchActivity();
		}
		
	}
	
	private void LaunchActivity()
	{
		Log.e(TAG, "LaunchActivity");
		Intent intent = new Intent(m_PlayerActivity, UnityDownloaderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		m_PlayerActivity.startActivity(intent);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		progressInfo = progress;
		// Shifting right by 8 divides by 256, so a progress of 5120 logs 20.
		Log.e(TAG, "onDownloadProgress:" + (int)(progress.mOverallProgress >> 8));
		// Percentage of the overall total, so 50 out of 200 logs 25%.
		Log.e(TAG, "onDownloadProgress:" + Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
	}
	
}
