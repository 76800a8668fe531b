/*
 * Static helpers for the app's media files, storage paths, share-list paging, notifications and
 * unit conversion. Image helpers first read only the bounds, pick an integer sample size from the
 * larger of the width and height ratios, and then decode, optionally rotating by the EXIF degree
 * that getOrientation reports. The createIconFile variants chain these with video frame grabbing
 * and write JPEG thumbnails under MYSHARE_CACHE_DIRECTORY; every path constant derives from the
 * external storage root. updateShareAssetList pages the server's link list relative to the items
 * already held, resolves thumbnails in a second request, and merges the page into the caller's
 * list while holding its lock. ShowNotification and clearNotification share one notification id,
 * and startMessageActivity opens a message's screen and then clears the message store.
 */
package com.soltevio.myshare.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityInfo;
import com.soltevio.myshare.database.ActivityMessge;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.HotMessage;
import com.soltevio.myshare.database.LinkInfo;
import com.soltevio.myshare.database.Message;
import com.soltevio.myshare.database.MessageManager;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.UploadAsset;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.ui.ActivityShowActivity;
import com.soltevio.myshare.ui.WebActivity;
import com.soltevio.myshare.workflow.ProjectBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	/**
	 * Each path constant below is built once, at class load, from the external storage root with a
	 * trailing slash, so file names can be appended directly.
	 */
	public static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String MYSHARE_DIRECTORY = EXTERNAL_STORAGE_DIRECTORY + "MyShare/";
	/**
	 * Holds generated thumbnails, the copied default icon and the names that getFileName hands
	 * out.
	 */
	public static final String MYSHARE_CACHE_DIRECTORY = MYSHARE_DIRECTORY + ".cache/";
	public static final String MYSHARE_ICON_DIRECTORY = MYSHARE_DIRECTORY+".icons/";
	public static final String MYSHARE_TEMPLATE_DIRECTORY = MYSHARE_DIRECTORY+"template/";
	public static final String EDIT_DIRECTORY = MYSHARE_DIRECTORY + ".draft/";
	/**
	 * File name under the cache directory that copyImage2Data overwrites with the raw resource.
	 */
	public static final String shareDefaultIcon = "shareIcon.jpg";
	public static final String drafname="draf.json";
	
	public static final String MYSHARE_TEMPLATE_PATH = MYSHARE_DIRECTORY+"template.json";
	public static final String MYSHARE_LOCAL_TEMPLATE_PATH = MYSHARE_DIRECTORY+"local_template.json";
	public static final int SHARE_MAX_COUNT =30;
	public static final int SCALING_SIZE = 800;
	public static final int BIG_ICON_WIDTH = 100;
	public static final int lITTLE_ICON_WIDTH = 40;
	public static  final int MAXMEDIACOUNTPERLINK=200;
	/**
	 * 20 minutes in milliseconds (1,200,000); unlike the constant below, it is not final.
	 */
	public static  long notifyInterval = 20*60*1000;
	/**
	 * 2 minutes in milliseconds, 120,000.
	 */
	public static final long time=2*60*1000;
	/**
	 * Single id shared by ShowNotification and clearNotification, so posting under it replaces the
	 * previous notification rather than adding another.
	 */
	static final int notifyId = 165191061;
	public static final String TOKEN = "YOUR_ACCESS_TOKEN";
	public static final String RES_WIFINOTSTABLE = "网络不稳定，请重试";
	public static final String RES_WIFIDISCONNECTED = "网络无法连接";
	/**
	 * Each platform has a name used here and a server-side name below; the last pair are identical
	 * strings.
	 */
	public static String PLATFORM_NAME_QQ="QQ";
	public static String PLATFORM_NAME_WEIXIN="Wechat";
	public static String PLATFORM_NAME_SINAWEIBO="SinaWeibo";
	public static String SERVER_NAME_QQ="qq";
	public static String SERVER_NAME_WEIXIN="weixin";
	public static String SERVER_NAME_SINAWEIBO="SinaWeibo";

	/**
	 * Kinds of event for which ShowNotification picks a single-message text when at most one
	 * message is stored.
	 */
	public static enum EMessageType
	{
		EWorkStateInValidate,
		EWorkStateActivityMessage,
		EWorkStateVersionMessage,
		EWorkStateHotMessage,
		EWorkStateTemplateMessage
	}

	/**
	 * Cluster time unit of SmartClusterStemp, the older form of TIME_UNIT_TYPE.
	 */
	public static enum ETimeUnitType
	{
		eTimeUnitTyoeMinus,
		eTimeUnitTyoeHour,
		eTimeUnitTyoeDay,
		eTimeUnitTyoeMonth
	}

	/**
	 * Paging direction for updateShareAssetList: FROM_TOP anchors on the first held item and
	 * prepends the page, FROM_BOTTOM anchors on the last held item and appends it.
	 */
	public class UpdateType{
		public static final int FROM_TOP = 0;
		public static final int FROM_BOTTOM = 1;
	}
	public static class TIME_UNIT_TYPE{
		public static final int MINUTE = 0;
		public static final int HOUR = 1;
		public static final int DAY = 2;
		public static final int MONTH = 3;
		public static final int INFINITE = 4;
		public static final int INVALIDATE = -1;
	}

	/**
	 * Blocking download of the whole response body, decoded straight into a Bitmap, so it must run
	 * off the main thread. A malformed URL or an I/O failure returns null, and decodeStream also
	 * yields null for data it cannot decode.
	 */
	public static Bitmap getBitmap(String url)
	{
		try
		{
			// 定义一个URL对象
			URL myFileUrl = new URL(url);
			// 打开HttpURLConnection连接
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			// 将得到的数据转化成InputStream
			InputStream is = conn.getInputStream();
			// 将InputStream转换成Bitmap
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// 关闭InputStream
			is.close();
			return bitmap;

		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Two-pass decode: the first pass only measures, and the second decodes with inSampleSize set
	 * to the larger ceiling ratio, so both sides end near or inside the bounds. Example: a
	 * 4000x3000 file with bounds 500x500 gives ratios 8 and 6, sample size 8, and a decode of
	 * about 500x375. An image already inside the bounds keeps the default sample size 1.
	 */
	public static Bitmap getBitmap(String imagePath, int width, int height)
	{
		// 获取这个图片的宽和高
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With this flag set, no pixel memory is allocated; only outWidth and outHeight are
		// filled.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opt);

		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;

		int widthRatio = (int) Math.ceil((float) outWidth / (float) width);
		int heightRatio = (int) Math.ceil((float) outHeight / (float) height);

		if (widthRatio > 1 || heightRatio > 1)
		{
			if (widthRatio > heightRatio)
			{
				opt.inSampleSize = widthRatio;
			}
			else
			{
				opt.inSampleSize = heightRatio;
			}
		}

		// 解码文件
		opt.inJustDecodeBounds = false;
		// The flag is cleared just above so that this pass allocates pixels; left true, this call
		// would again return no bitmap.
		return BitmapFactory.decodeFile(imagePath, opt);
	}

	/**
	 * Rotates the sampled bitmap clockwise by degree. With degree 0, or when nothing decodes, the
	 * decoded bitmap is returned as is, possibly null.
	 */
	public static Bitmap getBitmap(String imagePath, int width, int height, int degree)
	{
		Bitmap bitmap = getBitmap(imagePath, width, height);
		if (degree == 0 || bitmap == null) { return bitmap; }

		Matrix matrix = new Matrix();
		// A 90 or 270 degree turn swaps the sides, so a 500x375 sample comes out 375x500.
		matrix.postRotate(degree);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (bitmap != null && !bitmap.isRecycled())
		{
			// The unrotated source is freed at once, because only the rotated copy is returned and
			// no caller ever holds the source.
			bitmap.recycle();
			bitmap = null;
		}

		return resizeBmp;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Flipped or transposed values, a missing
	 * tag and an unreadable file all give 0. The result feeds the degree argument of getBitmap and
	 * the side swap in getScaleRect.
	 */
	public static int getOrientation(String srcPath)
	{
		ExifInterface exif = null;
		try
		{
			exif = new ExifInterface(srcPath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// exif stays null only when the constructor threw, and that case falls through to 0
		// degrees.
		int ori = exif == null ? ExifInterface.ORIENTATION_UNDEFINED
				: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		int degree;
		switch (ori)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
		}
		return degree;
	}

	/**
	 * Width that the sampled, orientation-corrected image would have, computed without decoding
	 * any pixels.
	 */
	public static int getWidth(String imagePath, int scalingSize)
	{
		Rect r = getScaleRect(imagePath, scalingSize);
		if (r == null) { return 0; }
		return r.width();
	}

	/**
	 * Height counterpart of getWidth, from the same predicted rect.
	 */
	public static int getHeight(String imagePath, int scalingSize)
	{
		Rect r = getScaleRect(imagePath, scalingSize);
		if (r == null) { return 0; }
		return r.height();
	}

	/**
	 * Predicts the size that getBitmap with a square bound and the file's EXIF rotation would
	 * produce: it uses the same sample-size rule and swaps the sides for 90 and 270 degrees.
	 * Example: a 3264x2448 photo tagged ROTATE_90 with scalingSize 800 gives ratios 5 and 4,
	 * sample size 5, and a rect of 489x652.
	 */
	public static Rect getScaleRect(String imagePath, int scalingSize)
	{
		// 获取这个图片的宽和高
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opt);

		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;

		int widthRatio = (int) Math.ceil((float) outWidth / (float) scalingSize);
		int heightRatio = (int) Math.ceil((float) outHeight / (float) scalingSize);

		int sampleSize = 1;
		if (widthRatio > 1 || heightRatio > 1)
		{
			if (widthRatio > heightRatio)
			{
				sampleSize = widthRatio;
			}
			else
			{
				sampleSize = heightRatio;
			}
		}
		int degree = getOrientation(imagePath);
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		// The sides swap because the rotation turns the stored frame upright, as getBitmap does
		// when it is given the same degree.
		if (degree == 90 || degree == 270)
		{
			bitmapWidth = (int) Math.ceil(opt.outHeight / sampleSize);
			bitmapHeight = (int) Math.ceil(opt.outWidth / sampleSize);
		}
		else
		{
			bitmapWidth = (int) Math.ceil(opt.outWidth / sampleSize);
			bitmapHeight = (int) Math.ceil(opt.outHeight / sampleSize);
		}

		return new Rect(0, 0, bitmapWidth, bitmapHeight);
	}

	/**
	 * Writes a JPEG thumbnail at quality 90 into the cache directory and returns its path. Images
	 * are sampled within 500x500 and rotated by the asset's stored orientation; any other media
	 * type takes the system's MINI_KIND video thumbnail, looked up by media id.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String createIconFile(UploadAsset uploadAsset, Context context)
	{
		Bitmap bm = null;
		if (uploadAsset.mAsset.mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
		{
			bm = getBitmap(uploadAsset.mAsset.data, 500, 500, uploadAsset.mAsset.orientation);
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The thumbnail is requested in full 32-bit ARGB_8888 color with dithering off.
			bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), uploadAsset.mAsset.id, MediaStore.Video.Thumbnails.MINI_KIND,  options);
		}

		Date dt=new Date(); 
		// The quoted parts 'xq_' and '.jpg' are literal text around fourteen digits of date and
		// time.
		SimpleDateFormat ft=new SimpleDateFormat("'xq_'yyyyMMddhhmmss'.jpg'"); 
		String thumbfile = ft.format(dt); 
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File file = new File(MYSHARE_CACHE_DIRECTORY);
			if(!file.exists())
			{
				// mkdir creates only the last directory level, so this succeeds only when MyShare/
				// already exists.
				file.mkdir();	 
			}						  
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(new File(file,thumbfile));
				// The stream is opened before the null check, so a null bitmap still leaves an
				// empty file under that name.
				if (bm != null) bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}
			catch (FileNotFoundException e)
			{
				thumbfile =null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				thumbfile =null;
				e.printStackTrace();
			}
		   
		}
		return MYSHARE_CACHE_DIRECTORY + thumbfile;
	}
	/**
	 * Writes the thumbnail of an image, or of a video's frame at time 0, as a JPEG at quality 90
	 * under the given name in the cache directory, and returns that path.
	 */
	public static String createIconFile(String name, Asset asset,Context context)
	{
		Bitmap bm = createIconFile(asset,context,0);
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File file = new File(MYSHARE_CACHE_DIRECTORY);
			if (!file.exists()) file.mkdir();

			try
			{
				FileOutputStream out = new FileOutputStream(new File(file, name));
				if (bm != null) bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return MYSHARE_CACHE_DIRECTORY + name;
	}

	/**
	 * Same as the overload above, but the video frame is taken at timeMs, and mkdirs creates the
	 * whole MyShare/.cache chain.
	 */
	public static String createIconFile(String name, Asset asset,Context context, long timeMs)
	{
		Bitmap bm = createIconFile(asset, context, timeMs);
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File file = new File(MYSHARE_CACHE_DIRECTORY);
			if (!file.exists()) file.mkdirs();

			try
			{
				FileOutputStream out = new FileOutputStream(new File(file, name));
				if (bm != null) bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return MYSHARE_CACHE_DIRECTORY + name;
	}

	public static Bitmap createIconFile(Asset asset, Context context)
	{
		return createIconFile(asset, context, 0);
	}

	/**
	 * Builds a thumbnail bitmap without writing anything. Images are sampled within 640x640 and
	 * rotated by the asset's orientation, and videos go through getVideoBitmap at timeMs; any
	 * other media type gives null.
	 */
	public static Bitmap createIconFile(Asset asset, Context context, long timeMs)
	{
		Bitmap bm = null;
		if (asset.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
		{
			bm = getBitmap(asset.getData(), 640, 640, asset.getOrientation());
		}
		else if (  asset.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO )
		{
			bm = getVideoBitmap(asset.getData(), timeMs);
		}

		return bm;
	}


	/**
	 * Writes bm as a JPEG at quality 100 under name in the cache directory. The returned File is
	 * the cache directory itself, so the image is that directory plus name. A null bm throws,
	 * because only the I/O exceptions are caught.
	 */
	public static File saveBitmapfortemp(String name, Bitmap bm){
		File file = new File(MYSHARE_CACHE_DIRECTORY);
		if (!file.exists()) file.mkdirs();

		try
		{
			FileOutputStream out = new FileOutputStream(new File(file,name));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Writes bm to an exact path at quality 100. Only the immediate parent is created, so a deeper
	 * missing directory makes FileOutputStream fail, and that failure is printed and swallowed.
	 */
	public static void saveBitmap(String path, Bitmap bm){
		File file = new File(path);
		File dir = new File(file.getParent());
		if (!dir.exists()) dir.mkdir();
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static float getDensity(Activity activity)
	{
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return  outMetrics.density;
	}
	/**
	 * Window width in density-independent pixels: a display 1080 pixels wide at density 3.0 gives
	 * 360.
	 */
	public static float getWindowWidthDP(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		return dm.widthPixels/density;
	}

	/**
	 * Height counterpart of getWindowWidthDP: 1920 pixels at density 3.0 gives 640.
	 */
	public static float getWindowHeightDP(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		return dm.heightPixels/density;
	}

	public static Bitmap getVideoBitmap(String videopath){
		return getVideoBitmap(videopath, 0);
	}
	/**
	 * getFrameAtTime takes microseconds, hence the factor of 1000; with no option given, it
	 * returns the sync frame closest to that time. Any failure, including a bad path, yields null,
	 * and the finally block always releases the retriever.
	 */
	public static Bitmap getVideoBitmap(String videopath, long timeMs ){
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
                retriever.setDataSource(videopath);
                
                bitmap = retriever.getFrameAtTime(timeMs * 1000); //通过文件路径获取  
                       
        } catch(Exception ex) {
                ex.printStackTrace();
        } finally {
                try {
                        retriever.release();
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
        }
        return bitmap;
	}

	/**
	 * Returns everything after the last slash, so a URL ending in /abc.jpg gives abc.jpg. With no
	 * slash, lastIndexOf returns -1 and the whole string is returned.
	 */
	public static String getCloudIconName(String linkUrl)
	{
		int first = linkUrl.lastIndexOf("/");
		int last = linkUrl.length();
		return linkUrl.substring(first+1,last);
	}

	/**
	 * A new path in the cache directory for the compressed or transcoded copy of srcPath, with
	 * the source's extension: "/x/a.mp4" gives MYSHARE_CACHE_DIRECTORY + "<uuid>.mp4".
	 */
	public static String getFileName(String srcPath)
	{
		File dir = new File(MYSHARE_CACHE_DIRECTORY);
		if (!dir.exists()) dir.mkdirs();
		int dot = srcPath.lastIndexOf(".");
		// A dot in a directory name, as in /x.y/file, is ignored because the dot must come after
		// the last slash; in that case ext is empty.
		String ext = dot > srcPath.lastIndexOf("/") ? srcPath.substring(dot) : "";
		return MYSHARE_CACHE_DIRECTORY + getUUID() + ext;
	}

	public static String getLinkId(String url){
		String[] array = url.split("\\?");
		int num = (array[0].split("/")).length;
		return array[0].split("/")[num - 1];
		
	}
	
	
	/**
	 * Copies a raw resource by id to the fixed shareIcon.jpg in the cache directory, 8 KB at a
	 * time, overwriting any earlier copy. Errors are printed, and the path is returned either way.
	 */
	public static String copyImage2Data(Integer PicID,Context context)
	{
		String filepath=MYSHARE_CACHE_DIRECTORY+shareDefaultIcon;
		 try
         {
                   File dir = new File(MYSHARE_CACHE_DIRECTORY);
                   if(!dir.exists())
          		   {
            		   dir.mkdir();	 
        		   }						  
                   InputStream ins = context.getResources().openRawResource(PicID);
                   FileOutputStream fos =  new FileOutputStream(filepath);             
                   byte[] buffer = new byte[8192];
                   int count = 0;
                   while((count = ins.read(buffer))>0)
                   {
                         fos.write(buffer,0,count);
                         System.out.println("4");
                   }
                   fos.close();
                   ins.close();
                   }
         catch (Exception e)
                   {
                          e.printStackTrace();
                   }
		return filepath;		
	}

	/**
	 * Builds a log-line prefix of year-month-day, a spaced colon, and then hours, minutes, seconds
	 * and milliseconds, ending in a colon and a space. The month is shifted from Calendar's
	 * zero-based value. Milliseconds are padded to at least two digits, so 5 shows as 05 and 123
	 * as 123.
	 */
	public static String GetSystemTime()
	{
		Calendar ca = Calendar.getInstance(); 
		ca.setTimeInMillis(System.currentTimeMillis());
		int iCurrentYear = ca.get(Calendar.YEAR);
		int iCurrentMonth = ca.get(Calendar.MONTH)+1;
		int iCurrentDate = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY) ;
		int min = ca.get(Calendar.MINUTE);
		int sec = ca.get(Calendar.SECOND) ;
		int msec = ca.get(Calendar.MILLISECOND) ;
		
		return String.format("%d-%02d-%02d : %02d:%02d:%02d:%02d: ",
				iCurrentYear, iCurrentMonth, iCurrentDate, hour, min, sec, msec);
	}
	
	/**
	 * Replaces the log file's contents with log: an existing file is deleted before the
	 * append-mode writer opens it, so only the latest message remains. A write failure ends the
	 * process through System.exit(-1).
	 */
	public static void WriteLogFile(String log)
	{
		String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		String TEST_DIRECTORY = EXTERNAL_STORAGE_DIRECTORY + "MyShare/";
		
		File externalStorage = new File(TEST_DIRECTORY);
		if(!externalStorage.exists()) externalStorage.mkdir();
		
		System.out.println("log=" +log);
		String path = TEST_DIRECTORY +"LogfortranscodeService.txt";
		
		try
		{
			File file = new File(path);
			if ( file.exists())
			{
				file.delete();
			}
		
			FileWriter fw = new FileWriter(path, true);
			fw.write(log);
			fw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.out.println("写入失败");
			System.exit(-1);
		}
	}
	
	
	
	/**
	 * Random UUID as its 36-character hyphenated string; getFileName uses it for unique cache
	 * names.
	 */
	public static String getUUID( ){
		
		return UUID.randomUUID( ).toString( );
	}
	
	/**
	 * Returns the most recent task, the single entry that getRunningTasks(1) asks for.
	 */
	@SuppressWarnings("deprecation")
	public static ActivityManager.RunningTaskInfo getTaskInfo(Activity context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		return list != null ? list.get(0) : null;
	}
	/**
	 * Rebuilds an UploadTask from a draft JSON file. It reads all lines, takes the top-level
	 * fields, and matches each list entry's assetid against the DataProvider's current assets by
	 * numeric id. A missing file or malformed JSON returns the new task with none of its fields
	 * set, since they are assigned only after the whole parse.
	 */
	public static  UploadTask OpenDraft(File file, Application app){
		Scanner scan=null;
		StringBuilder jsotring = new StringBuilder();
		UploadTask task = new UploadTask();
		try {
		scan = new Scanner(file,  "utf-8");
		while (scan.hasNextLine()) {
			// Lines are joined without newlines, which JSON allows between tokens.
			jsotring.append(scan.nextLine());
		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(scan != null){
				scan.close();
			}
		}
		ArrayList<UploadAsset> uploadAssert = new ArrayList<UploadAsset> ();
	
		try {
			JSONObject jsnObj = new JSONObject(jsotring.toString());
			String title = jsnObj.getString("mTitle");
			String descri = jsnObj.getString("mDescription");
			String mIconPath = jsnObj.getString("mIconPath");
			String mTemplateName = jsnObj.getString("mTemplateName");
			String mTemplateID = jsnObj.getString("mTemplateID");
			String mOutputOption = jsnObj.getString("mOutputOption");

			JSONArray jsonArray = jsnObj.getJSONArray("list");
			JSONObject jsnObjItem = new JSONObject();
			ArrayList<Asset> asserts = DataProvider.getInstance(app).getAssets();
		for(int i = 0;i<jsonArray.length();i++){
			jsnObjItem = (JSONObject) jsonArray.get(i);
		
			String id = jsnObjItem.getString("assetid");
			String description = jsnObjItem.getString("description");
			// Linear scan for each entry; the break keeps exactly one UploadAsset per draft entry
			// even if several assets share the id.
			for(int j =0;j<asserts.size();j++){
				if(Integer.parseInt(id) == asserts.get(j).id){
					UploadAsset uploadAsset = new UploadAsset();
					uploadAsset.mAsset= asserts.get(j);
					uploadAsset.mDescription = description;
					uploadAssert.add(uploadAsset);
					break;
				}
				else if(j==asserts.size()-1){
					Toast.makeText(app, "你的选择目录改变，草稿箱图片会丢\ufffd?.", Toast.LENGTH_SHORT).show();
				}
			}
		}
			task.mUploadAssetList = uploadAssert;
			task.mTitle = title;
			task.mDescription = descri;
			task.mIconPath = mIconPath;
			task.mOutputOption = mOutputOption;
			task.mTemplateID = mTemplateID;
			task.mTemplateName = mTemplateName;
			return task;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return task;
	}
	
	
	/**
	 * Fetches one page of the user's share links and merges it into shareAssets in place,
	 * returning null on success or a user-facing error string. FROM_BOTTOM sends the last item's
	 * work id as maxlinkid, FROM_TOP sends the first item's as sinceLinkID, and an empty list
	 * sends both empty. Every failure returns before the merge, so the list is either untouched or
	 * grown by a whole page. Both requests block.
	 */
	public static String updateShareAssetList(Context context, final List<ShareAsset> shareAssets,int updateType,String accessToken, String userID){
		// Locally saved projects, keyed by work id, are loaded even before the null check.
		Map<String,ProjectBean.ProjectFileInfo> projectFile = ProjectBean.showSavedProjects();
		if(shareAssets ==null){
			return "无内容";
		}
		// The lock is held across both network requests, so other code that synchronizes on the
		// same list waits for the whole refresh.
		synchronized (shareAssets) {
			List<ShareAsset> tempShareAsset = new ArrayList<ShareAsset>();
			String maxlinkid = "";
			String sinceLinkID="";
			Map<String,String>mapIcon=new HashMap<String, String>();
			switch (updateType) {
				case UpdateType.FROM_BOTTOM:
				if(shareAssets.size() >0){
					maxlinkid = shareAssets.get(shareAssets.size() - 1).GetWorkID();
				}
				break;
				case UpdateType.FROM_TOP:
				if(shareAssets.size() >0){
					sinceLinkID = shareAssets.get(0).GetWorkID();
				}
				break;
			}
			
			
			ResponseMsg msg = PlatformAPI.ShareVideoList(accessToken, userID, sinceLinkID, maxlinkid);
			if(msg.getHttpStatus() ==HttpStatus.SC_OK) {
				String[] iconIDs;
				try {
					JSONArray jsonArray=msg.getJson().getJSONArray("list");
					// The array is indexed by server position, so entries skipped below leave null
					// slots at their index.
					iconIDs=new String[jsonArray.length()];
					for(int i=0;i<jsonArray.length();i++){
						JSONObject linkJson=(JSONObject) jsonArray.get(i);
						// Links the server reports as unfinished are left out of the page
						// entirely.
						if(linkJson.has("isfinish") && linkJson.getString("isfinish").equals("false")){					
							continue;
						}
						Work.EWorkState workState=Work.EWorkState.EWorkStateNormalShare;
						// A link counts as compiling when it has a template id, is not useronly,
						// and its package flag is false or empty; an absent flag keeps the normal
						// state. Because the legality check runs next, islegal 0 overrides
						// compiling and gives EWorkStatAccusation.
						if(!linkJson.getString("templateid").equals("") && !linkJson.getString("viewtype").equals("useronly") && linkJson.has("ispackagefinished")&&(linkJson.getString("ispackagefinished").equals("false")||linkJson.getString("ispackagefinished").equals("")))
							workState=Work.EWorkState.EWorkStateCompilling;
						if(linkJson.has("islegal") && linkJson.getString("islegal").equals("0"))
							workState=Work.EWorkState.EWorkStatAccusation;
						  List<ActivityInfo> ActivityInfoList= new ArrayList<ActivityInfo>();
					      if(linkJson.has("activityinfo")){
					    	  JSONArray dataArray = linkJson.getJSONArray("activityinfo");
					    	  if (dataArray.length() > 0) {
					    		  for (int j = 0; j < dataArray.length(); j++) {
					    			  JSONObject objInArray = (JSONObject)dataArray.get(j);
									  if(objInArray.has("name") && objInArray.has("id")){
										  // Only id and name are kept; the other ActivityInfo
										  // fields are empty strings.
										  ActivityInfo actInfo = new ActivityInfo(objInArray.getString("id"), objInArray.getString("name"), "", "", "", "", "");
										  ActivityInfoList.add(actInfo);
									  }
								  }
					    	  }
					      }
						LinkInfo linkInfo = new LinkInfo(linkJson.getString("readcount"),linkJson.getString("upcount"),linkJson.getString("linkurl"),	linkJson.getString("thumbassetid"),ActivityInfoList);
						// getString throws on any missing key, and the catch below then discards
						// the whole page as a parse error.
						ShareAsset shareAsset =new ShareAsset(Long.parseLong(linkJson.getString("createtime")),linkJson.getString("linkid"),linkJson.getString("title"),"",linkInfo,linkJson.getString("viewtype"));
						shareAsset.SetWorkState(workState);
						// Attaches a saved local project when one exists under the same work id.
						if(projectFile.containsKey(shareAsset.GetWorkID())){
							ProjectBean project = ProjectBean.loadProject(projectFile.get(shareAsset.GetWorkID()));
							shareAsset.setProject(project);
						}
						tempShareAsset.add(shareAsset);
						iconIDs[i]=linkJson.getString("thumbassetid");					
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "内容解析错误";
				}
					
				// The thumbnail request is made only when at least one link survived the
				// filtering.
				if(tempShareAsset.size()!=0){
					msg = PlatformAPI.getAssetsAttributes(accessToken,userID, iconIDs);
					if (msg.getHttpStatus() != HttpStatus.SC_OK){
						return "连接服务器错误，请检查网络设置！";
					}else{
						try {
							JSONArray jsonIcons= msg.getJson().getJSONObject("response").getJSONArray("assets");
							for(int i=0;i<jsonIcons.length();i++) {
								// Maps each thumbnail asset id to its cloud URI for the loop
								// below.
								mapIcon.put(jsonIcons.getJSONObject(i).getString("assetid"),(jsonIcons.getJSONObject(i).getString("clouduri")));
							}
						} catch (JSONException e) {
							e.printStackTrace();						
							return "内容解析错误";
						}
					}					
				}
				// A link whose thumbnail id got no clouduri, or an empty one, is given an empty
				// icon path, never null.
				for(int i=0;i<tempShareAsset.size();i++){
					if(mapIcon.containsKey(tempShareAsset.get(i).GetLinkInfo().mThumbassetId) && !(mapIcon.get(tempShareAsset.get(i).GetLinkInfo().mThumbassetId).equals("")))
						tempShareAsset.get(i).SetIconPath((mapIcon.get(tempShareAsset.get(i).GetLinkInfo().mThumbassetId)));
					else
						tempShareAsset.get(i).SetIconPath("");
				}
				
			}
			else{
				return "连接服务器错误，请检查网络设置！";
			}
			
			// FROM_TOP inserts the page at the head and keeps its server order. Any other
			// updateType fetches with both anchors empty and merges nothing.
			switch (updateType) {
			case UpdateType.FROM_BOTTOM:
				shareAssets.addAll(tempShareAsset);
				break;
			case UpdateType.FROM_TOP:
				shareAssets.addAll(0, tempShareAsset);
				break;
			}
			
			
			// Even after a successful fetch, this reports no content when both the held list and
			// the page are empty.
			if(shareAssets.size()==0){
				return "无内容";
			}else{
				return null;
			}
			
		
		}
	}
		
		
		
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The first failure
	 * stops the walk and returns false, leaving the remaining entries in place. A plain file is
	 * deleted directly.
	 */
	public static boolean deleteDir(File dir)
	{
		if(dir.isDirectory())
		{
			String[] children=dir.list();
			for(int i=0;i<children.length;i++)
			{
				boolean success=deleteDir(new File(dir,children[i]));
				if(success==false)
				{
					return false;
					
				}
			}
		}
		return dir.delete();
	}


	/**
	 * Whole-string match on an 11-digit number: 13812345678 and 15012345678 pass, while
	 * 15412345678 and 12812345678 fail. A null argument throws from matcher.
	 */
	public static boolean isMobileNO(String mobiles) {   
		
		// 以13x、15x（不含154）、18x开头的11位号码
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(telRegex);
        Matcher m = p.matcher(mobiles);
        return m.matches(); 
	}

	/**
	 * Formats a millisecond duration as HH:MM:SS with two-digit padding and no upper limit on
	 * hours. Example: 3,725,000 ms gives 1 hour, a 125,000 ms remainder of 2 minutes, then 5
	 * seconds, so 01:02:05; 360,000,000 ms gives 100:00:00. The int parameter caps input near 596
	 * hours.
	 */
	public static String getStringDateShort(int time) {
		int hour = time / (60 * 60 * 1000);
		int minute = (time - hour * (60 * 60 * 1000)) / (60 * 1000);
		int second = (time - hour * (60 * 60 * 1000) - minute * (60 * 1000)) / 1000;
		if (second >= 60) {
			minute += second /60;
			second = second % 60;
		}

		if (minute >= 60) {
			hour += minute/60;
			minute = minute % 60;
		}

		String sHour = "" ;
		if ( hour < 10) 	sHour = "0" + String.valueOf(hour);
		else 				sHour = String.valueOf(hour);
		
		String sMinute = "" ;
		if (minute < 10)	sMinute = "0" + String.valueOf(minute);
		else				sMinute = String.valueOf(minute);
		
		String sSecond = "";
		if (second < 10) 	sSecond = "0" +String.valueOf(second);
		else 				sSecond = String.valueOf(second);
		
		return sHour + ":" + sMinute + ":"+ sSecond ;

	}
	 
   /**
    * Returns an empty string instead of throwing when the key is absent; a failed conversion is
    * printed and also yields an empty string.
    */
   public static String getJsnString(JSONObject jsn, String item){
	   String text = "";
	   if(jsn.has(item)){
		   try {
			text = jsn.getString(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	   }
	   return text;
   }



	/**
	 * Blocking request that returns the first entry of the render-progress list as text. A non-200
	 * status, an empty list or any parse error gives the literal "failed".
	 */
	public static String getCompillingProgress(String linkid, String userID, String accessToken) {
		ResponseMsg renderProgrseMsg = PlatformAPI.linkRenderProgress(accessToken, linkid, userID);
		String returnInfo="failed";
		if (renderProgrseMsg.getHttpStatus() == HttpStatus.SC_OK) {
			try{
				returnInfo=renderProgrseMsg.getJson().getJSONArray("list").get(0).toString();
			}catch (Exception e){
				returnInfo="failed";
			}
		 }else {
		 	returnInfo="failed";
		}
		return returnInfo;
	}


	/**
	 * Posts a notification only while the app is not in the foreground. With more than one stored
	 * message, the text states a count: bMessageNotify true counts the stored messages, and false
	 * adds one for the event being announced, so 3 stored messages read as 3 or 4. Otherwise the
	 * text depends on eMessageType.
	 */
	public static void ShowNotification(String actionName, Context context, EMessageType eMessageType, boolean bMessageNotify){
		MessageManager messageManager = DataProvider.getInstance(context).getMessageManager();
		if(!isRunningForeground(context)){
			String title = "小桥";
			String description = "";
			int messageCount = 1;
			if(messageManager.mMessageList.size() > 1){
				if(bMessageNotify) {
					messageCount = messageManager.mMessageList.size();
					description = "你有" + messageCount + "条新消息";
				}
				else{
					messageCount = messageManager.mMessageList.size() + 1;
					description = "你有" + messageCount + "条新消息";
				}
			}
			else{
				switch (eMessageType){
					case EWorkStateInValidate:
						description = "制作已完成，请点击欣赏";
						break;
					case EWorkStateActivityMessage:
						description = "你有一条新的活动消息";
						break;
					case EWorkStateVersionMessage:
						description = "小桥有新版本了，请升级..";
						break;
					case EWorkStateHotMessage:
						description = "你有一条新的热门消息";
						break;
					case EWorkStateTemplateMessage:
						description = "小桥有新模板啦..";
						break;
					default:
						description = "你的制作已完成，请点击欣赏";
						break;
				}
			}
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(title)
							.setContentText(description);
			// Tapping the notification sends a broadcast with actionName to BringToFrontReceiver,
			// carrying messagecount. With request code 0 and FLAG_UPDATE_CURRENT, a later post
			// updates the extras of the existing PendingIntent for the same action rather than
			// keeping the old count.
			Intent i=new Intent(actionName);
			i.setClass(context, BringToFrontReceiver.class);
			i.putExtra("messagecount", messageCount);
			PendingIntent flashPi =PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(flashPi);
			mBuilder.setAutoCancel(true);
			mBuilder.setOngoing(false);

			NotificationManager  notificationManager =(NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
			// The previous notification under the shared id is removed before the new one is
			// posted under that same id.
			notificationManager.cancel(notifyId);
			Notification notify =mBuilder.build();
			// Assigning flags overwrites what build() set, leaving only auto-cancel; defaults then
			// add sound and vibration, and vibration needs the VIBRATE permission.
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.defaults = Notification.DEFAULT_SOUND;
			notify.defaults |=Notification.DEFAULT_VIBRATE;
			notificationManager.notify(notifyId,notify);
		}
	}

	/**
	 * Removes whatever ShowNotification last posted, since both use the same id.
	 */
	public static void clearNotification(Context context){
		NotificationManager  notificationManager =(NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
		notificationManager.cancel(notifyId);
	}

	/**
	 * True when the top activity of the most recent task belongs to this app's package and the
	 * app's process is in the foreground (later versions list only the caller's own tasks).
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			// getMyMemoryState fills the passed object with this process's state. Only
			// IMPORTANCE_FOREGROUND counts, so an app that is visible but covered returns false.
			ActivityManager.getMyMemoryState(process);
			return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}

		return false;
	}

	public static void clearCookies(Context context)
	{
		// Create the CookieSyncManager before clearing cookies through CookieManager
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears session and persistent cookies for every site, for all of the app's WebViews.
		cookieManager.removeAllCookie();
	}

	/**
	 * Opens the screen for a message with FLAG_ACTIVITY_NEW_TASK, which allows a non-activity
	 * context. Activity messages go to ActivityShowActivity with id and title extras, hot messages
	 * open their url in WebActivity, and other types open nothing. The message store is cleared
	 * afterwards in every case.
	 */
	public static void startMessageActivity(Context context, Message message){
		switch (message.getMessageType()) {
			case EWorkStateActivityMessage:
				// The cast relies on the type tag matching the subclass; otherwise it throws
				// ClassCastException.
				ActivityMessge activityMessage = (ActivityMessge)message;
				Intent intent = new Intent(context, ActivityShowActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ActivityID", activityMessage.id);
				intent.putExtra("ActivityTitle", activityMessage.title);
				context.startActivity(intent);
				break;
			case EWorkStateHotMessage:
				HotMessage hotMessage = (HotMessage)message;
				Intent hotIntent = new Intent(context, WebActivity.class);
				hotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hotIntent.setData(Uri.parse(hotMessage.url));
				context.startActivity(hotIntent);
				break;
			default:
				break;
		}
		MessageManager messageManager = DataProvider.getInstance(context).getMessageManager();
		if(messageManager != null){
			messageManager.clearMessage();
		}
	}

	/**
	 * The extra 0.5 rounds when the caller casts to int: 10 dp at density 2.75 gives 27.5 + 0.5 =
	 * 28.0, which casts to 28.
	 */
	public static float dp2px(float dp, Context context){
		float scale=context.getResources().getDisplayMetrics().density;
		return dp*scale+0.5f;
	}

	/**
	 * scaledDensity includes the user's font-size setting, so text sizes follow it; unlike dp2px,
	 * no rounding offset is added.
	 */
	public static float sp2px(float sp, Context context){
		float scale=context.getResources().getDisplayMetrics().scaledDensity;
		return sp*scale;
	}
}
