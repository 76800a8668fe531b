/*
 * Uploads one local file to a bucket-style storage host as a multipart upload, resuming from
 * progress kept in a Realm UploadFile record. The constructor loads that record by fileID, gives
 * it a key if it has none, and copies its offset, part number, upload id, part ETags and part size
 * into fields. Each advance() call does one step: start the upload, send the next part, or
 * complete it, then writes progress back to the record found by fileKey. Every request goes
 * through doOssHttp, which gets its signature from a remote service and returns "status:body", and
 * part timings feed setPartsize to adapt later part sizes. Callers repeat advance() until it
 * returns 101 (done) or -1 (error), then read endUpload().
 */
package com.soltevio.myshare.uploadservice;

import android.content.Context;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UploadAction {
	/**
	 * Throws when no record or more than one record matches fileID, or when the stored path is not
	 * a readable regular file; bestSize is stored only when a new key is generated, so a resumed
	 * record keeps its persisted part size.
	 */
	public UploadAction(String fileID , Context context, String ossLocation,
			boolean bNeedServerTime, int bestSize) throws Exception {
		mContext = context;
		mOssLocation = ossLocation;
		// The bucket is the first dot-separated label of the location, so "mybucket.example.com"
		// gives "mybucket"; it appears only in the signed resource, while the full location forms
		// the request URL.
		mBucketName = mOssLocation.split("\\.")[0];
		mIsNeedServerTime = bNeedServerTime;
		Realm db = Realm.getInstance(mContext);
		db.setAutoRefresh(false);
		RealmResults<UploadFile> assetResults = db.where(UploadFile.class).equalTo("fileID", fileID).findAll();
		if( assetResults.size() == 0 ) {
			db.close();
			CDVLog.e("UploadAction","assetResults.size() == 0" );
			throw new Exception("asset count wrong");
		}
		
		if( assetResults.size() != 1) {
			db.close();
			CDVLog.e("UploadAction","asset count =" + assetResults.size());
			throw new Exception("asset count wrong");
		}
		
		UploadFile tempUploadFile = assetResults.first();
		
		// The new key is the random UUID text followed by the file name and is saved, so later
		// instances for the same record reuse it and advance() and setPartsize() can find the
		// record by fileKey.
		if( tempUploadFile.getFileKey().equals("")){
			db.beginTransaction();
			if( tempUploadFile.isValid()) {
				tempUploadFile.setFileKey( UUID.randomUUID() + tempUploadFile.getFileName() );
				tempUploadFile.setBestPartSize(bestSize);
				db.commitTransaction();
			} else {
				db.cancelTransaction();
			}
		}
		
		mFileKey = tempUploadFile.getFileKey();
		mPathName = tempUploadFile.getPathName();
		mPartNum = tempUploadFile.getPartNum();
		mFileBeginIndex = tempUploadFile.getFileBeginIndex();
		mFileUrl = tempUploadFile.getFileUrl();
		
		String partMd5 = tempUploadFile.getPartMd5();
		// ETags are persisted as one colon-joined string with a trailing colon; split drops the
		// trailing empty token, so "a:b:" restores ["a","b"] and list position again equals part
		// number minus one.
		if( !partMd5.equals("")) {
			String[] md5Parts = partMd5.split(":") ;
			for( String aMd5 : md5Parts ) {
				mListMd5.add(aMd5);
			}
		}

		mUploadId = tempUploadFile.getUploadId();
		mBestPartSize = tempUploadFile.getBestPartSize();
		
		db.close();
		
		File file = new File(mPathName);
		if( ! (file.exists() && file.isFile() && file.canRead())) {
			CDVLog.e("UploadAction","open File faile+" + mPathName );
			throw new Exception("open File failed");
		}
		
		// The length is read once here and decides when advance() stops sending parts and moves to
		// completion.
		mFileLength = file.length();
		
	}

	/**
	 * Returns 1 after starting the upload, 0 to 100 as the percentage sent after each part, 101
	 * once the upload is completed, and -1 on any failure, with fields and record left at their
	 * last saved step so a later call retries the same step.
	 */
	public int advance() {

		Realm db = Realm.getInstance(mContext);
		db.setAutoRefresh(false);
		RealmResults<UploadFile> assetResults = db.where(UploadFile.class).equalTo("fileKey", mFileKey).findAll();
		if( assetResults.size() != 1 ) {
			CDVLog.e("Advance","UploadFiledb count != 1");
			db.close();
			return -1;
		}
		
		UploadFile tempUploadFile = assetResults.first();
		// An empty upload id means no multipart upload exists yet; starting one resets the offset
		// to 0 and the part number to 1, so any earlier progress is sent again from the start.
		if( mUploadId.equals("")) {
			try {
				int status = ossInitUpload();
				if (status != 0) {
					CDVLog.e("Advance","ossInitUpload failed");  
					db.close();
					return -1;
				}
				
				mFileBeginIndex = 0;
				mPartNum = 1;
				db.beginTransaction();
				if( tempUploadFile.isValid()) {
					tempUploadFile.setUploadId(mUploadId);
					tempUploadFile.setFileBeginIndex(0);
					tempUploadFile.setPartNum(1);
					db.commitTransaction();
				} else {
					db.cancelTransaction();
				}
				db.close();
				return 1;
			} catch (Exception e) {
				db.close();
				CDVLog.e("Advance","ossInitUpload Exceptiond+" + e.toString());
				return -1;
			}
		} else if( !mUploadId.equals("") && mFileBeginIndex < mFileLength) {
			try {
				long readLen = 0;
				// A part is the smaller of the best part size and the bytes left; with a 250 KiB
				// file, 100 KiB parts and offset 200 KiB, this reads 50 KiB.
				if( mBestPartSize < (mFileLength - mFileBeginIndex)) {
					readLen = mBestPartSize;
				} else {
					readLen = mFileLength - mFileBeginIndex;
				}
				
				CDVLog.d("Advance","ossPutUpload mBestPartSize:"+mBestPartSize+", uploadSize:"+readLen);
				byte[] byteRead = new byte[(int) readLen];
				FileInputStream fis = new FileInputStream(mPathName);
				fis.skip(mFileBeginIndex);
				int count = fis.read(byteRead,0,(int) readLen);
				
				// A short read fails the step before anything is sent, leaving offset and part
				// number unchanged.
				if(count < readLen) {
				    CDVLog.e("Advance","fileread failed,readlen="+count+"<"+readLen);
					fis.close();
					db.close();
					return -1;
				}
				fis.close();
				
				String putResult = ossPutUpload(byteRead,(int) readLen);
				if (!putResult.equals("OK")) {
					CDVLog.e("Advance","ossPutUpload failed");  
					db.close();
					return -1;
				}
				
				// Offset and part number move on only after the server accepted the part; at
				// offset 200 KiB of 250 KiB the call returns 80, and the call that sends the last
				// byte returns 100.
				mFileBeginIndex += readLen;
				mPartNum += 1;
				
				// Rebuilds the colon-joined form, with trailing colon, that the constructor splits
				// on resume.
				String sMd5="";
				for(String md5 : mListMd5) {
					sMd5 += md5 + ":";
				}
					
				db.beginTransaction();
				if( tempUploadFile.isValid()) {
					tempUploadFile.setFileBeginIndex(mFileBeginIndex);
					tempUploadFile.setPartNum(mPartNum);
					tempUploadFile.setPartMd5(sMd5);
					db.commitTransaction();
				} else {
					db.cancelTransaction();
				}
				db.close();
				return (int) (mFileBeginIndex * 100 / mFileLength);
				
			} catch (Exception e) {
				db.close();
				CDVLog.e("Advance","ossPutUpload Exceptiond+" + e.toString());
				return -1;
			}
		} else if (!mUploadId.equals("") && mFileBeginIndex >= mFileLength ) {
			try {
				String completeResult = ossCompleteUpload();
				if( !completeResult.equals("OK")) {
					db.close();
					CDVLog.e("Advance","ossCompleteUpload failed");
					return -1;
				}

				db.beginTransaction();
				if( tempUploadFile.isValid()) {
					tempUploadFile.setFileUrl(mFileUrl);
					db.commitTransaction();
				} else {
					db.cancelTransaction();
				}
				db.close();
				return 101;
			} catch (Exception e) {
				db.close();
				CDVLog.e("Advance","ossCompleteUpload Exceptiond+" + e.toString());
				return -1;
			}
		}
		
		db.close();
		return -1;
	}

	/**
	 * Gives the URL built by ossCompleteUpload, or the one loaded from the record when this
	 * instance has not completed the upload.
	 */
	public String endUpload() {

		return mFileUrl;
	}

	//返回 0 成功 1错误
	private int ossInitUpload() throws ParserConfigurationException,
			SAXException, IOException {
		// The first colon splits "status:body", so colons inside the body are kept; the response
		// body is XML whose root holds an UploadId child.
		String httpReturn = doOssHttp("init", "?uploads",
				1000 * 30, 1000 * 30, 0, null);
		String returnStatus = httpReturn.substring(0, httpReturn.indexOf(":"));
		int status = Integer.valueOf(returnStatus);
		String responseMsg = httpReturn.substring((httpReturn.indexOf(":") + 1));
		if (status != HttpStatus.SC_OK) {
			CDVLog.e("OssInitUpload", "http failed+" + httpReturn);
			return 1;
		}

		InputStream responseStream = new ByteArrayInputStream(responseMsg.getBytes("UTF-8"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Doctype declarations are rejected where the parser supports the feature; otherwise
			// parsing continues with entity references left unexpanded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		org.w3c.dom.Document document = builder.parse(responseStream);
		Element root = document.getDocumentElement();
		// If the response has no UploadId element this stores "", so the next advance() starts a
		// new upload again.
		mUploadId = parse(root, "UploadId");
		responseStream.close();
		
		return 0;
	}

	/**
	 * Sends the part under the current mPartNum; on 200 doOssHttp hands back the ETag header,
	 * whose quotes are stripped before it is appended, so list order must follow part order.
	 */
	private String ossPutUpload(byte[] data, int partSize) {
		if (mUploadId.equals("")) {
			CDVLog.e("ossPutUpload", "mUploadId == null");
			return "failed";
		}

		String httpReturn = doOssHttp("upload", "?partNumber=" + mPartNum +"&uploadId=" + mUploadId,
				1000 * 60, 1000 * 60, partSize, data);
		String returnStatus = httpReturn
				.substring(0, httpReturn.indexOf(":"));
		int status = Integer.valueOf(returnStatus);
		String responseMsg = httpReturn.substring((httpReturn.indexOf(":") + 1));

		if (status != HttpStatus.SC_OK) {
			CDVLog.e("ossPutUpload", "http failed+" + responseMsg);
			return "failed";
		}
		
		String partMD5 = responseMsg.replace("\"", "");
		mListMd5.add(partMD5);
		
		return "OK";
	}

	/**
	 * Posts the XML list of every collected ETag; a 404 reply is accepted like 200, and either way
	 * the public URL is then built from the location and the encoded key.
	 */
	private String ossCompleteUpload() throws UnsupportedEncodingException {
		if (mUploadId.equals("")) {
			CDVLog.e("ossCompleteUpload", "mUploadId == null");
			return "failed";
		}

		String strBody = domCreateXML(mListMd5);
		
		String httpReturn = doOssHttp("complete", "?uploadId=" + mUploadId,
				1000 * 30, 1000 * 30, 0, strBody.getBytes());
		String returnStatus = httpReturn.substring(0, httpReturn.indexOf(":"));
		int status = Integer.valueOf(returnStatus);
		String responseMsg = httpReturn.substring((httpReturn.indexOf(":") + 1));

		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NOT_FOUND ) {
			CDVLog.e("ossCompleteUpload", "ossComplete failed + "+responseMsg);
			return "failed";
		}
		
		// URLEncoder turns spaces into "+", which is replaced with "%20" for use in a path, so "a
		// b.jpg" becomes "a%20b.jpg".
		String encodefileKey = URLEncoder.encode(mFileKey, "utf-8").replace("+", "%20");
		encodefileKey = encodefileKey.trim();
		mFileUrl = "http://" + mOssLocation + "/" + encodefileKey;
		
		return "OK";
	}

	/**
	 * The signature is not computed here: the string to sign is URL-encoded into the ContentToken
	 * header of a GET to the platform server, and the trimmed body of a 200 reply becomes the
	 * Authorization value; any other status or exception yields "failed", which doOssHttp checks.
	 */
	private String getHmacSha1Signature(String srcString, String sAccessToken) {
		try {
			String authUrl = PlatformAPI.SERVER_URL+"uploadfile/rest/FileServer/IDAuthToken";
			GetMethod getMethod = new GetMethod(authUrl);
			getMethod.setRequestHeader("ContentToken",URLEncoder.encode(srcString, "UTF-8"));
			getMethod.setRequestHeader("Access_Token", sAccessToken);
			HttpClient client =  new HttpClient();
			client.getParams().setContentCharset("utf-8");
    		
			int responseCode = client.executeMethod(getMethod);
			if(responseCode == HttpStatus.SC_OK) {
				String strSignture = getMethod.getResponseBodyAsString();
				return strSignture.trim();
			} else {
				return "failed";
			}

		} catch (Exception e) {
			CDVLog.e("getHmacSha1Signature ", e.toString());
			return "failed";
		}
	}
  
	/**
	 * Looks only at direct children of the element; when several match, the last one's text wins,
	 * and "" is returned when none does.
	 */
	private String parse(Element element, String choose) {
        String uploadID = "";  
        NodeList nodelist = element.getChildNodes();  
        final int size = nodelist.getLength();  
        for (int i = 0; i < size; i++) {  
            Node node = nodelist.item(i);  
            String tagName = node.getNodeName();  
            if (tagName.equals(choose)) {  
                uploadID = node.getTextContent();
                CDVLog.i("info:", "UploadId" + uploadID);
            }   
        }
		return uploadID;
    }
	
	/**
	 * Numbers each Part from its list position starting at 1 and serializes without an XML
	 * declaration; returns null if building or transforming fails, and advance() turns the
	 * resulting exception into -1.
	 */
	private String domCreateXML(ArrayList<String> listMd5) {
		String xml = null;
		try {
	        //create dom Doucment
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        org.w3c.dom.Document doc = builder.newDocument();
	        
	        //create root element
	        Element eleroot = doc.createElement("CompleteMultipartUpload");
	        doc.appendChild(eleroot);
	        
	        //create second element node
	        int partLen = listMd5.size();
	        for( int i = 0 ; i < partLen ; i++ ) {
	        	Element elePart = doc.createElement("Part");
	        	eleroot.appendChild(elePart);
	        	Element eleID = doc.createElement("PartNumber");
	        	Node nodeID = doc.createTextNode(String.valueOf(i+1));
	        	eleID.appendChild(nodeID);
	        	elePart.appendChild(eleID);
	        	Element eleName = doc.createElement("ETag");
	        	Node nodeName = doc.createTextNode(listMd5.get(i));
	        	eleName.appendChild(nodeName);
	        	elePart.appendChild(eleName);
	        }
	       
	        Properties properties = new Properties();
	        properties.setProperty(OutputKeys.INDENT, "yes");
	        properties.setProperty(OutputKeys.MEDIA_TYPE, "xml");
	        properties.setProperty(OutputKeys.VERSION, "1.0");
	        properties.setProperty(OutputKeys.ENCODING, "utf-8");
	        properties.setProperty(OutputKeys.METHOD, "xml");
	        properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        transformer.setOutputProperties(properties);
	        
	        DOMSource domSource = new DOMSource(doc.getDocumentElement());
	        OutputStream output = new ByteArrayOutputStream();
	        StreamResult result = new StreamResult(output);
	        transformer.transform(domSource, result);
	        
	        xml = output.toString();
		} catch (Exception e) {
			CDVLog.e("upload:domCreateXML", e.toString());
		}
		
		return xml;
	}
	
	/**
	 * Always returns "status:body"; local failures are given codes such as 400 or 500 so callers
	 * can parse every result the same way.
	 */
	private String doOssHttp(String step,String param, int waitConMillTime, int waitReadMillTime, int partSize,
			byte[] body) {
		String dateString;
		// The date is either fetched from the platform or formatted from the local clock as, for
		// example, "Tue, 05 Mar 2024 08:00:00 GMT"; the same string is signed and sent in the Date
		// header, so the two must not differ.
		if(mIsNeedServerTime) {
			ResponseMsg responseMessage = PlatformAPI.getOssUploadUrl(ACCESS_TOKEN, "", "", "android new", "");
			int httpStatus= responseMessage.getHttpStatus();
			if(httpStatus == HttpStatus.SC_OK){
				dateString = responseMessage.getDate();
			} else {
				CDVLog.e("OssInitUpload","getOssUploadUrl state="+httpStatus); 
				return (httpStatus + ":" + "failed");
			}
		} else {
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			dateString = format.format(date);
		}

		// header Authorization:
		String fileKey = mFileKey;
		String encodefileKey;
		try {
			encodefileKey = URLEncoder.encode(fileKey, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			CDVLog.e("doOssHttp","URLEncoder failed");
			return "400:failed";
		}
		encodefileKey = encodefileKey.trim();
		
		String method = "";
		// The method chosen here is only signed; the request objects built below must use the same
		// method for each step.
		if (step.equals("init")) {
			method = "POST";
		} else if (step.equals("upload")) {
			method = "PUT";
		} else if (step.equals("complete")) {
			method = "POST";
		}
		
		// The string to sign is the method, empty Content-MD5 and Content-Type lines, the date and
		// the resource with the raw key, for example
		// "PUT\n\n\n<date>\n/bucket/key?partNumber=2&uploadId=X", while the URL below uses the
		// encoded key.
		String resource = "/" + mBucketName +"/"+ fileKey+param;
		String srcContent = method + "\n" +"\n" + "\n" + dateString + "\n" + resource;
		String returnAuth = getHmacSha1Signature(srcContent,  
				ACCESS_TOKEN);
		if (returnAuth.equals("failed")) {
			CDVLog.e("doOssHttp","getHmacSha1Signature state failed");
			return "500:" + returnAuth;
		}
		
		String url = "http://" + mOssLocation + "/" + encodefileKey + param;
		HttpClient client = null;
		HttpMethodBase HttpMethod = null;
		InputStream inStream = null;

		String responseMsg = "";
		try {

			if (step.equals("init")) {
				HttpMethod = new PostMethod(url);
			} else if (step.equals("upload")) {
				HttpMethod = new PutMethod(url);
				inStream = new ByteArrayInputStream(body);
				RequestEntity requestEntity = new InputStreamRequestEntity(inStream);
				((PutMethod) HttpMethod).setRequestEntity(requestEntity);
				HttpMethod.setRequestHeader("Content-Length",String.valueOf(partSize));

			} else if (step.equals("complete")) {
				HttpMethod = new PostMethod(url);
				inStream = new ByteArrayInputStream(body);
				RequestEntity requestEntity = new InputStreamRequestEntity(inStream);
				((PostMethod) HttpMethod).setRequestEntity(requestEntity);
			} else {
				// 错误
				return "400:Unimplement";
			}

			HttpMethod.getParams().setContentCharset("utf-8");
			HttpMethod.addRequestHeader("Date", dateString);
			HttpMethod.addRequestHeader("Authorization", returnAuth);

			client = new HttpClient();
			client.getParams().setContentCharset("utf-8");
			
			client.getHttpConnectionManager().getParams().setConnectionTimeout(waitConMillTime);
			client.getHttpConnectionManager().getParams().setSoTimeout(waitReadMillTime);

			// Only the request itself is timed, so signing and date fetching do not lower the
			// measured speed.
			long startTime = System.nanoTime();
			int status = client.executeMethod(HttpMethod);
			long consumingTime = System.nanoTime() - startTime;
			if( step.equals("upload")) {
				// adapt part size to measured upload speed
				setPartsize(consumingTime, status,partSize);
			}
			
			// A successful part reply is reduced to its ETag header; every other reply returns its
			// body.
			if(step.equals("upload") && status == HttpStatus.SC_OK ){
				responseMsg = HttpMethod.getResponseHeader("ETag").getValue();
			} else {
				responseMsg = HttpMethod.getResponseBodyAsString();
			}
		
			return (status + ":" + responseMsg);
		} catch (Exception e) {
			CDVLog.e("doOssHttp", "executeMethod exception"+e.toString());
			return "500:" + "HttpException:"+responseMsg+"exception:"+e.toString();
		} finally {
			// The connection is released and the body stream closed on every path, including the
			// early "Unimplement" return.
			if (HttpMethod != null) {
				HttpMethod.releaseConnection();
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					CDVLog.e("doOssHttp", "inStream.close:"+e.toString());
				}
			}
		}
	}
	
	
	/**
	 * Only parts of at least 100 KiB or failed requests change the size, so a short final part
	 * leaves it alone; a failure resets it to 100 KiB, and a success sets it to twice the measured
	 * bytes per second, clamped to 100 KiB..4 MiB, e.g. 200 KiB in 0.5 s gives 409600 B/s, doubled
	 * to 800 KiB.
	 */
	private void setPartsize( long nanoTime, int status, int partSize ){
		CDVLog.i("setPartsize", "partSize="+partSize+", nanotime="+nanoTime+",atatus="+status);
		if( partSize >= 100*1024 || status != HttpStatus.SC_OK ) {
			if( status != HttpStatus.SC_OK) {
				mBestPartSize = 100*1024;
				CDVLog.i("setPartsize", "status != HttpStatus.SC_OK, mBestPartSize = 100K");
			} else {
				float Persecond = 1000000000;
				int speed =(int) (partSize * Persecond / nanoTime );
				int speed2 = speed*2;
				if( speed2 < 1024*100) {
					speed2 = 1024*100;
				} else if (speed2 > 1024*1024*4 ) {
					speed2 = 1024*1024*4;
				}
				mBestPartSize = speed2;
				CDVLog.i("setPartsize", "status == HttpStatus.SC_OK, mBestPartSize =" + mBestPartSize);
			}
			
			// The new size is also persisted so a resumed upload starts with it, while the field
			// change takes effect on the next advance().
			Realm db = Realm.getInstance(mContext);
			db.setAutoRefresh(false);
			RealmResults<UploadFile> assetResults = db.where(UploadFile.class).equalTo("fileKey", mFileKey).findAll();
			if( assetResults.size() == 1) {
				UploadFile tempUploadFile = assetResults.first();
				db.beginTransaction();
				if( tempUploadFile.isValid()) {
					tempUploadFile.setBestPartSize(mBestPartSize);
					db.commitTransaction();
				} else {
					db.cancelTransaction();
				}
		    }
			db.close();
		}
	}
	
	/**
	 * Reports the current part size, which setPartsize may have changed since construction.
	 */
	int getBestSize() {
		return mBestPartSize;
	}
	
	private Context mContext = null;
	private String mFileKey = null;
	private String mPathName = null;
	/**
	 * One-based number of the next part to send.
	 */
	private int mPartNum ;
	private String mUploadId = null;
	private long mFileLength ;
	/**
	 * Byte offset in the file where the next part starts; equals the file length once every part
	 * is sent.
	 */
	private long mFileBeginIndex;
	/**
	 * ETags in part order; index i belongs to part i+1 in the completion XML.
	 */
	private ArrayList<String> mListMd5 = new ArrayList<String>();
	private String mFileUrl = null;
	/**
	 * Bytes per part, between 100 KiB and 4 MiB once adapted by setPartsize.
	 */
	private int mBestPartSize;
	
	private final static String ACCESS_TOKEN = "ACCESS_TOKEN_PLACEHOLDER";

	private String mOssLocation = null;
	private String mBucketName = null;
	/**
	 * When true, each request fetches its date from the platform instead of using the local clock.
	 */
	private boolean mIsNeedServerTime = false;
}
