/*
 * Keeps two text copies of values that are also held in preferences: a UUID file in a fixed folder
 * on external storage, and an account JSON file in the app's internal files directory. The
 * constructor creates the folder and both files, so the getters find them unless creation failed.
 * Each getter reads its whole file in 1024-char chunks and returns an empty string when external
 * storage is not mounted or reading fails. Each setter overwrites its file and does nothing when
 * storage is not mounted.
 */
package com.snail.billing.util;

import android.os.Environment;

import com.android.os.MyEngine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AccountFile {
	public static final String SNAIL_GAME = "SnailGame";
	public static final String SYSTEM = "System";
	public static final String UUID = "9dcfdcdf-87d1-4323-b3d6-460c53c71426.json";
	public static final String ACCOUNT = "8a908ad6-be75-488a-9242-d251fdb0a71f.json";
	private File uuidFile;
	private File accountFile;
	private File fold;
	
	public AccountFile() {
		super();
		File sdcard = Environment.getExternalStorageDirectory();
		fold = new File(sdcard.getPath() + "/" + SNAIL_GAME + "/" + SYSTEM);
		// mkdirs and createNewFile leave an existing folder or file untouched, so building an
		// instance never clears stored data.
		fold.mkdirs();
		try {
			uuidFile = new File(fold.getPath() + "/" + UUID);
			uuidFile.createNewFile();
			// the saved passwords stay in the app's own files, out of other apps' reach
			accountFile = new File(MyEngine.getEngine().getApplicationContext().getFilesDir(), ACCOUNT);
			accountFile.createNewFile();
		}
		catch(Exception e) {
			// If a step throws, the later fields stay null. A null file then makes the readers and
			// writers throw inside their own try blocks, so they return "" or write nothing.
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only media returns false.
	 */
	public static boolean sdcardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public String getUUID() {
		try {
			if(sdcardExist()) {
				FileReader fr = new FileReader(uuidFile);
				StringBuilder sb = new StringBuilder();
				char[] chars = new char[1024];
				int size = -1;
				while((size = fr.read(chars)) != -1) {
					sb.append(chars, 0, size);
				}
				fr.close();
				return sb.toString();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public void setUUID(String uuid) {
		try {
			if(sdcardExist()) {
				FileWriter fw = new FileWriter(uuidFile);
				fw.write(uuid);
				fw.flush();
				fw.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getAccountJson() {
		try {
			if(sdcardExist()) {
				// The account file sits in internal storage, yet this read is gated on external
				// storage being mounted, the same as getUUID.
				FileReader fr = new FileReader(accountFile);
				StringBuilder sb = new StringBuilder();
				char[] chars = new char[1024];
				int size = -1;
				while((size = fr.read(chars)) != -1) {
					sb.append(chars, 0, size);
				}
				fr.close();
				return sb.toString();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public void setAccountJson(String accountJson) {
		try {
			if(sdcardExist()) {
				FileWriter fw = new FileWriter(accountFile);
				fw.write(accountJson);
				fw.flush();
				fw.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
