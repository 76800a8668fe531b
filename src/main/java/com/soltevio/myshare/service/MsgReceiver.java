/*
 * On every broadcast it receives, starts the upload service and stops the WiFi detection service.
 * Each step is written to the system log and appended to an in-memory text. That text is written
 * in one go to MyShare/LogReciever.txt on external storage. GetSystemTime supplies the timestamp
 * that starts each line.
 */
package com.soltevio.myshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class MsgReceiver extends BroadcastReceiver
{
	/**
	 * Grows with every onReceive on this instance, and each entry ends with CRLF.
	 */
	private String LogTxtString = "";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("qyj::MsgReceiver", "receive Msg Broadcast!!");
		
		LogTxtString += GetSystemTime() + "qyj::MsgReceiver : " + "receive Msg Broadcast!";
		LogTxtString += "\r\n";
		
		/* start service */
		Intent intentService = new Intent(context, myHttpUploadService.class);
		context.startService(intentService);
		Log.i("qyj::MsgReceiver", "start myHttpUploadService!!");
		
		LogTxtString += GetSystemTime() + "qyj::MsgReceiver : " + "start myHttpUploadService!";
		LogTxtString += "\r\n";

		/* stop service */
		Intent intentDec = new Intent(context, WiFiDetectService.class);
		context.stopService(intentDec);
		Log.i("qyj::MsgReceiver", "stop WiFiDetectService!!");
		
		LogTxtString += GetSystemTime() + "qyj::MsgReceiver : " + "stop WiFiDetectService!";
		LogTxtString += "\r\n";
		
		/* write txt to file */
		WriteLogFile();
		
	}
	
	private String GetSystemTime() 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int iCurrentYear 	=  calendar.get(Calendar.YEAR);
		int iCurrentMonth 	=  calendar.get(Calendar.MONTH)+1;
		int iCurrentDate 	=  calendar.get(Calendar.DAY_OF_MONTH);
		
		int hour 			=  calendar.get(Calendar.HOUR_OF_DAY);
		int min 			=  calendar.get(Calendar.MINUTE);
		int sec 			=  calendar.get(Calendar.SECOND);
		int msec			=  calendar.get(Calendar.MILLISECOND);
		
		// The month is made 1-based by the +1, and each field after the year is padded to at least
		// two digits. For example, 7 milliseconds prints as "07" and 45 as "45".
		String sSystemTime = String.format("%d-%02d-%02d : %02d:%02d:%02d:%02d: ",iCurrentYear,iCurrentMonth,iCurrentDate
																				,hour,min,sec,msec);
		return sSystemTime ;
	}
	
	
	public void WriteLogFile() 
	{
		String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;   
        String TEST_DIRECTORY = EXTERNAL_STORAGE_DIRECTORY + "MyShare/" ;
        File dir = new File(TEST_DIRECTORY);
        // mkdir creates only the final MyShare level, so the storage root above it must already
        // exist.
        if(!dir.exists()){
            dir.mkdir();
        }
      
        String path = TEST_DIRECTORY + "LogReciever.txt";
        		
        File file = new File(path);
        // Deleting the file first means the append-mode writer starts a fresh file, so the file
        // holds only this call's LogTxtString.
        if (file.exists()){
            file.delete();
        }

        try {
            FileWriter fw = new FileWriter(path,true);
            fw.write(LogTxtString);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("写入失败");
        }
	}  
	

}
