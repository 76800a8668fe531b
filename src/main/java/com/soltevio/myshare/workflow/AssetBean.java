package com.soltevio.myshare.workflow;

import com.soltevio.myshare.database.Asset;

/**
 * The setter form of a MediaStore row, filled by DataProvider and MusicManage.
 */
public class AssetBean extends Asset
{
}
