/*
 * Supplies the import form's default locked controls as a new list holding radiofield1 and
 * radiofield2 on each call.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 添加导入锁定键
 *
 */
public class PurQuotaDataImportPlugin extends BatchImportPlugin {
	@Override
	public List<String> getDefaultLockUIs(){
		List<String> lockList=new ArrayList<String>();
		lockList.add("radiofield1");
		lockList.add("radiofield2");
		return lockList;
	}	
}
