/*
 * Runs the service's database setup on a worker thread and reports the result to the handler:
 * message 0 on success, 1 on failure.
 */
package com.midarix.safetycameraloc;

import android.os.Handler;

public class DatabaseInstaller implements Runnable {

	private SafetyCameraLocService appService;
	private Handler handler;
	
	public DatabaseInstaller(SafetyCameraLocService appService, Handler handler)
	{
		this.appService = appService;
		this.handler = handler;
	}
	
	public void run() {

		if(appService.setupDatabase())
		{
			handler.sendEmptyMessage(0);
		}
		else
		{
			handler.sendEmptyMessage(1);
		}
		
	}
	
}
