/*
 * Realm-persisted bean for one file in a part-based upload. It holds a file key, name, path,
 * upload ID, begin index, part number, part MD5, URL, a preferred part size and its own ID. Every
 * field has a plain getter and setter with no checks, so keeping the fields consistent is up to
 * the callers.
 */
package com.soltevio.myshare.uploadservice;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.UUID;

@RealmClass
public class UploadFile extends RealmObject {

	private String fileKey;
	private String fileName;
	private String pathName;
	private String uploadId;
	private long fileBeginIndex;
	private int partNum;
	private String partMd5;
	private String fileUrl;
	/**
	 * 1048576 is 1024 × 1024. Each instance starts with it unless setBestPartSize changes it.
	 */
	private int bestPartSize = 1048576;
	
    /**
     * Every new instance gets its own random UUID from this initializer. No constructor sets it,
     * so setFileID is the only way to assign a chosen ID.
     */
    private String fileID = UUID.randomUUID().toString();

	/**
	 * Realm needs a public no-argument constructor to create instances of a model class.
	 */
	public UploadFile(){}
	/**
	 * Sets the eight passed fields. fileID and bestPartSize keep their initializer values.
	 */
	public UploadFile(String fileKey, String fileName, String pathName,
			String uploadId, long fileBeginIndex, int partNum,
			String partMd5, String fileUrl) {
		super();
		this.fileKey = fileKey;
		this.fileName = fileName;
		this.pathName = pathName;
		this.uploadId = uploadId;
		this.fileBeginIndex = fileBeginIndex;
		this.partNum = partNum;
		this.partMd5 = partMd5;
		this.fileUrl = fileUrl;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public long getFileBeginIndex() {
		return fileBeginIndex;
	}

	public void setFileBeginIndex(long fileBeginIndex) {
		this.fileBeginIndex = fileBeginIndex;
	}

	public int getPartNum() {
		return partNum;
	}

	public void setPartNum(int partNum) {
		this.partNum = partNum;
	}

	public String getPartMd5() {
		return partMd5;
	}

	public void setPartMd5(String partMd5) {
		this.partMd5 = partMd5;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public int getBestPartSize() {
		return bestPartSize;
	}

	public void setBestPartSize(int bestPartSize) {
		this.bestPartSize = bestPartSize;
	}
	
}
