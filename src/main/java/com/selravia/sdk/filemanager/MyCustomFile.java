/*
 * Wraps a File with selection, transfer and thumbnail state for a file list, sorting and comparing
 * entries by the wrapped file.
 */
package com.selravia.sdk.filemanager;

import android.graphics.Bitmap;

import java.io.File;

public class MyCustomFile implements Comparable<MyCustomFile>{

	public File file = null;
	public boolean select = false;
	public long transedNum = -1;
	public int percent = -1;
	public Bitmap smallPicture;
	public ProgressThread fileTransfer = null;
	public UploadFileStateCallback uploadFileStateCallback;
	public FileConfig fileConfig;
	
	public MyCustomFile(File f) {
		file = f;
	}
	
	/**
	 * Files sort before directories, and names within each group run in descending order, e.g.
	 * b.txt before a.txt; a null file or argument returns 1.
	 */
	@Override
	public int compareTo(MyCustomFile another) {
		if (file == null || another == null) {
			return 1;
		} else if (file.isDirectory() && !another.file.isDirectory()) {
			return 1;
		} else if (!file.isDirectory() && another.file.isDirectory()) {
			return -1;
		} else {
			return another.file.getName().compareTo(file.getName()); 
		}
	}
	
	@Override
	public String toString() {
		return file == null ? "file is null":file.getName();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean b = false;
		if (o == null || !(o instanceof MyCustomFile)) {
			b = false;
		} else {
			MyCustomFile o1 = (MyCustomFile)o;
			// Compares the absolute paths of both files.
			b = o1.file.getAbsolutePath().equals(file.getAbsolutePath());
		}
		return b;
	}
	
}
