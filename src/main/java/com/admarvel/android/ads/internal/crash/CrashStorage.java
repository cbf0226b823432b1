/*
 * Saves crash records as Java-serialized files in the app's private admarvel_crashes directory and
 * reads them back one at a time, deleting each file once it is read; both methods swallow all
 * exceptions.
 */
package com.admarvel.android.ads.internal.crash;

import android.content.Context;

public class CrashStorage {

	public static void save(CrashInfo crashInfo, Context context){
		if(context == null){
			return;
		} else if(crashInfo == null){
			return;
		}

		try{
			{
				java.io.File dir = context.getDir("admarvel_crashes", Context.MODE_PRIVATE);
				// Millisecond names keep files apart, e.g. adm_crash_123_.txt; two saves in the
				// same millisecond write the same file.
				String fileName =                System.currentTimeMillis() +"_";

				java.io.File outputFile = new java.io.File(dir, "adm_crash_" + fileName+ ".txt");
				java.io.FileOutputStream fos = new java.io.FileOutputStream(outputFile);
				java.io.ObjectOutputStream os = new java.io.ObjectOutputStream(fos);
				os.writeObject(crashInfo);
				os.close();
				fos.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Takes the first adm_crash file in the order listFiles returns; null when none exists or
	 * reading fails.
	 */
	public static CrashInfo loadLatest(Context context) {
		CrashInfo info = null;
		try
		{
			java.io.File parentDir = context.getDir("admarvel_crashes", Context.MODE_PRIVATE);
			if (parentDir!=null)
			{
				java.io.File[] files = parentDir.listFiles();
				if (files.length>0)
				{
					for (java.io.File file:files)
					{
						if(file.getName().startsWith("adm_crash")){
							java.io.FileInputStream fis = new java.io.FileInputStream(file);
							try {
								java.io.ObjectInputStream is = new java.io.ObjectInputStream(fis);
								info = (CrashInfo)is.readObject();
								is.close();
							} finally {
								fis.close();
								// Deleted even when readObject throws, so a corrupt record is
								// dropped and the method returns null.
								file.delete(); //remove file after deserializing
							}
							return info;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return info;
	}
}
