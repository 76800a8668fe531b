/*
 * Test screen that, when its button is tapped, fills the local Realm database with one sample link
 * and announces it. The click handler first copies two images under external storage into working
 * copies with copyFileTo. It then wipes and reopens the default Realm and builds a Link whose
 * asset list and thumbnail come from newAsset, which derives each asset's mobile ID from the
 * file's modification time and an MD5 hash. The link is saved in one write transaction, and
 * Utilities.Action.LINK_ADDED is broadcast only after the commit.
 */
package com.soltevio.myshare.uploadservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.soltevio.myshare.R;
import com.soltevio.myshare.utils.MD5Method;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class TestActivity extends Activity {

	private final static String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
	private final static String congcongnanian = "25eed9b7-78bd-4577-89f7-5444e50d6a0c";

	/**
	 * Goes into the Link and into every asset built by newAsset, where it also prefixes the mobID.
	 */
	private final static String userID = "1";

    Button btn1;
    
    /**
     * Each click copies the _org file onto its working copy. The paths later given to newAsset
     * name the copies: vt.jpg is the video's thumbnail and ico.jpg is the link thumbnail.
     */
    String orgIco = Environment.getExternalStorageDirectory() + "/example/ico_org.jpg" ;
    String ico = Environment.getExternalStorageDirectory() + "/example/ico.jpg" ;
    
    String orgVt = Environment.getExternalStorageDirectory() + "/example/vt_org.jpg" ;
    String vt = Environment.getExternalStorageDirectory() + "/example/vt.jpg" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		btn1 = (Button) findViewById(R.id.button1);
		btn1.setVisibility(View.VISIBLE);
		
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	try {
            		// Both copies share one try, so if the first throws, the second is skipped.
            		// The error is only printed, and the link is still built.
            		copyFileTo(new File(orgIco), new File(ico));
            		copyFileTo(new File(orgVt), new File(vt));
            	}
            	
            	catch(Exception e1)
            	{
            		e1.printStackTrace(); 
            	}
            	
                // A fresh random UUID per click, so repeated taps never reuse a link ID.
                String linkID = UUID.randomUUID().toString();

                // Deleting the default Realm file before opening it means the instance opened
                // below starts empty, so each click leaves just this one link stored.
                Realm.deleteRealmFile(getApplicationContext());
                
                Realm db = null;
                
                try{
                	db = Realm.getInstance(getApplicationContext());
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
                
                String title = "test title";
                String description = "test description";
                Link link = new Link(linkID, userID, ACCESS_TOKEN, title, congcongnanian, description, null);
                
                RealmList<Asset>  assetList = new RealmList<Asset>();
                // The list holds a video first, with type argument 3 and the copied vt.jpg as its
                // thumbnail path, then two pictures with type argument 1 and no thumbnail.
                Asset asset = newAsset(Environment.getExternalStorageDirectory() + "/example/v1.mp4", Environment.getExternalStorageDirectory() + "/example/vt.jpg", "miaoshu test3", "title test3", 3);
                assetList.add(asset);
                asset = newAsset(Environment.getExternalStorageDirectory().getPath() + "/example/p1.jpg", null, "miaoshu test1", "title test1", 1);
                assetList.add(asset);
                asset = newAsset(Environment.getExternalStorageDirectory() + "/example/p2.jpg", null, "miaoshu test2", "title test2", 1);
                assetList.add(asset);
                link.setAssetList(assetList);
                
                // The thumbnail asset is attached through setThumbAsset and is not part of the
                // asset list.
                asset = newAsset(Environment.getExternalStorageDirectory() + "/example/ico.jpg", null, "miaoshu test2", "title test2", 1);
                link.setThumbAsset(asset);
                // Realm only accepts writes inside a transaction. copyToRealm stores the unmanaged
                // link together with the assets it references.
                db.beginTransaction();
                db.copyToRealm(link);
                db.commitTransaction();
                // Sent after commitTransaction, so a receiver that queries Realm on LINK_ADDED
                // already finds the link.
                Intent intent = new Intent(Utilities.Action.LINK_ADDED);
                sendBroadcast(intent);
                db.close();
            }
        });

	}
	
	/**
	 * Builds an unsaved Asset with a random asset ID and a mobID of the form
	 * userID-lastModified-md5-600000. For example, userID "1" and a lastModified of 5000 give
	 * "1-5000-<hash>-600000". Any exception during hashing is printed, and null is returned
	 * instead of an Asset.
	 */
	private Asset newAsset(String localUri, String thumbUri, String description, String name, int type)
	{
        String assetID = UUID.randomUUID().toString();
	
        File file = new File(localUri);
        // File.lastModified returns 0 for a file that does not exist, and that 0 then appears in
        // the mobID.
        long datetaken = file.lastModified();

        try{
	        String md5String;
	        // Files of at most 500 bytes are hashed whole through MD5Method.getFileMD5String.
	        if (file.length() <= 500L) {
	        	md5String = MD5Method.getFileMD5String(file);
	        } else {
	        	// larger files are identified by the hash of their first bytes only
	        	byte[] bytes = new byte[1000];
	        	BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
	        	bufferedInputStream.read(bytes);
	        	bufferedInputStream.close();
	        	md5String = MD5Method.getMD5String(bytes);
	        }
	        // The trailing 600000 is a fixed suffix, the same for every asset.
	        String mobID = userID + "-" + datetaken + "-" + md5String + "-600000";
	        return new Asset(assetID,mobID, userID, type, description,name, localUri, thumbUri, 0L, 0L);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
	}
	
/**
 * Copies srcFile onto destFile and returns true. If either path is a directory, it returns false
 * at once without touching anything. Exceptions from opening, reading or writing reach the caller.
 */
public boolean copyFileTo( File srcFile, File destFile) throws Exception
{
	if(srcFile.isDirectory() || destFile.isDirectory()) return false;
	if(destFile.exists())
	{
		// The result of delete is not checked. Opening a FileOutputStream on the path afterwards
		// truncates or recreates the file anyway.
		destFile.delete();
	}
	FileInputStream fis = new FileInputStream(srcFile);
	FileOutputStream fos = new FileOutputStream(destFile);
	byte[] buf = new byte[1024];
	int len; 
	while( (len = fis.read(buf)) != -1){
		// Only len bytes are written, so the last, usually partial, 1024-byte chunk adds no
		// padding.
		fos.write(buf, 0, len);
	}
	fos.flush();
	fos.close();
	fis.close();
	return true;
}

}
