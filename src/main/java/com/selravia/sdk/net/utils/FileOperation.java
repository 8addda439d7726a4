/*
 * Static helpers for the local file system and external storage: copying and moving files, reading
 * text or bytes into memory, writing bytes or text, deleting trees, zipping and unzipping, and
 * querying sizes and free space. Most methods catch their own exceptions, print the stack trace
 * and report failure through a null, false or -1 result, while copyFile and readStream pass their
 * exceptions to the caller. moveFile builds on copyFile, readFile and readAsset build on
 * readStream, and removeExtension reuses replaceExtension. Loading the class creates the
 * FileOperation directory under external storage.
 */
package com.selravia.sdk.net.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileOperation {

	/**
	 * Suffix added to the destination path while moveFile is still copying into it.
	 */
	public  static final String TEMP_EXT 		= ".inoprt";
	private static final String DIR_NAME		= "FileOperation";
	/**
	 * Total number of attempts writeBytes makes before it gives up.
	 */
	private static final int RETRY_TIMES		= 3;
	
	/**
	 * External storage root with a trailing slash, fixed when the class loads.
	 */
	public  static final String rootDir 
											= Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Path of the directory the static block creates; the trailing slash lets callers append a
	 * file name directly.
	 */
	public  static final String fileOperationDir		
											= Environment.getExternalStorageDirectory().getPath() + "/" + DIR_NAME + "/";
	/**
	 * Shared by currentTimestamp and writeLog; it has no year, so a time formats like
	 * 03-07-14-05-09-123.
	 */
	public  static final SimpleDateFormat timeFormat
											= new SimpleDateFormat("MM-dd-HH-mm-ss-SSS");
	
	static{
		// Runs once when the class loads; mkdirs also creates any missing parents, and its result
		// is ignored.
		File directory = new File( Environment.getExternalStorageDirectory().getPath() + "/" + DIR_NAME );
		if(!directory.exists())
			directory.mkdirs();
	}
	
	/**
	 * Streams src into dest in 5120-byte chunks, creating or truncating dest. It returns true
	 * whenever it returns normally; an open, read or write failure surfaces as IOException after
	 * the finally block closes whichever streams were opened.
	 */
	public static boolean copyFile(File src, File dest) throws IOException{
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try{
			bis = new BufferedInputStream(new FileInputStream(src));
			bos = new BufferedOutputStream(new FileOutputStream(dest));

			byte[] buffer = new byte[5120];
			int count;
			
			while( (count = bis.read(buffer)) != -1 ){
	            bos.write(buffer, 0, count);
	        }
			bos.flush();
			
		}finally{
			if(bis != null){
				bis.close();
			}
			if(bos != null){
				bos.close();
			}
		}
		return true;
	}
	
	/**
	 * Copies src to dest and leaves src in place; the result reports only whether the copy
	 * succeeded, because the result of the rename is not checked.
	 */
	public static boolean moveFile(String src, String dest){
		File srcFile = new File(src);
		// Copies to a temporary sibling first so dest only appears under its final name after the
		// copy completes; a failed copy's temporary file is deleted instead of renamed.
		File destFileTemp = new File(dest + FileOperation.TEMP_EXT);
		
		boolean backValue = false;
		try {
			backValue = FileOperation.copyFile(srcFile, destFileTemp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (backValue) {
			destFileTemp.renameTo(new File(dest));
		} else {
			destFileTemp.delete();
		}
		
		return backValue;
	}

	/**
	 * Returns the text after the last '/', or the whole string when it has none; "a/b/" yields "b"
	 * because split drops trailing empty strings.
	 */
	public static String getFileName(String fullName){
		String[] strs = fullName.split("/");
		return strs[strs.length-1];
	}

	/**
	 * Decodes the whole stream with the named charset into one string, 4096 chars at a time. It
	 * does not close the stream, so the caller must close it. An unknown encoding or a read error
	 * is passed to the caller.
	 */
	public static String readStream(InputStream in, String encoding) throws Exception{
		StringBuffer out = new StringBuffer();
		InputStreamReader inread = new InputStreamReader( in, encoding );
		char []buffer = new char[4096];
		for(;;){
			int n = inread.read(buffer);
			if(n == -1){
				break;
			}
			out.append(new String(buffer, 0, n));
		}		
		return out.toString();
	}
	
	/**
	 * Reads the whole file as GBK text. A missing file leaves inBuff null, so readStream fails,
	 * that exception is caught, and the method returns null.
	 */
	public static String readFile(String FileName){
		File file = new File(FileName);
		BufferedInputStream inBuff = null;
		try {
			inBuff = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		String backValue = null;
		try {
			backValue = FileOperation.readStream(inBuff, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return backValue;
	}
	
	/**
	 * Splits the text into CRLF-separated lines, then splits each line on '='. A line is kept only
	 * if it has exactly two parts, so "a=b=c" and "a=" are dropped, while "=b" gives an empty key.
	 * A repeated key keeps the last value.
	 */
	public static HashMap<String, String> parseKeyValues(String str){
		HashMap<String, String> map = new HashMap<String, String>();
		String[] items = str.split("\r\n");
		for(int idx = 0; idx < items.length; ++idx){
			String[] keyValue = items[idx].split("=");
			if(keyValue.length == 2){
				map.put(keyValue[0], keyValue[1]);
			}
		}
		return map;
	}
	
	/**
	 * Does nothing when the path is absent; the result of delete is ignored.
	 */
	public static void deleteFile(String fileName){
		File file = new File(fileName);
		if(file.exists()) file.delete();
	}
	
	/**
	 * Depth-first: children go before the directory itself, because File.delete removes only empty
	 * directories.
	 */
	public static void deleteFileOrDir(String fileName){
		File file = new File(fileName);	
		if(file.exists()){
			if(file.isDirectory()){
				File[] ff = file.listFiles();	
				for (int idx = 0; idx < ff.length; ++idx){
					deleteFileOrDir(ff[idx].getPath());
				}
			}
			file.delete();
		}
	}
	
	/**
	 * Deletes everything inside dirName but keeps dirName itself.
	 */
	public static void clearDirectory(String dirName){
		File file = new File(dirName);	
		if(file.exists()){
			if(file.isDirectory()){
				File[] ff = file.listFiles();	
				for (int idx = 0; idx < ff.length; ++idx){
					deleteFileOrDir(ff[idx].getPath());
				}
			}
		}
	}

	public static boolean fileExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Reads an app asset as text in the given encoding. If the asset cannot be opened, the failure
	 * is logged, readStream then fails on the null stream, that exception is caught, and the
	 * method returns null.
	 */
	public static String readAsset(Context context, String fileName, String encoding){
		InputStream is = null;
		AssetManager am = context.getAssets();
		try {
			is = am.open(fileName);
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		String result = null;
		try {
			result = FileOperation.readStream(is, encoding);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes byteArray from start up to but not including end, so start 2 and end 10 write 8
	 * bytes. It truncates the file unless append is true and syncs the data to storage. An empty
	 * path returns false without touching the disk.
	 */
	@SuppressLint("NewApi")
	public static boolean writeBytes(String absPath, byte[] byteArray, int start, int end, boolean append){
		if(!absPath.isEmpty()){
			int idx = RETRY_TIMES;
			while(idx > 0){
				FileOutputStream fos = null;
		        try{     
		            fos = new FileOutputStream(new File(absPath), append);   
		            fos.write(byteArray, start, end-start);
		            fos.flush();
		            // Asks the OS to commit the bytes to the storage device before the write
		            // counts as a success.
		            fos.getFD().sync();
		            break;
		        }catch(Exception e){
		        	// idx counts the attempts left: attempts run at 3, 2 and 1, and the failure
		        	// that brings idx to 0 returns false; the finally block still closes that
		        	// attempt's stream.
		        	if(--idx == 0){
		        		e.printStackTrace();
		        		return false;
		        	}
		        }
		        finally{   
		            if (fos != null) {
		                try {
		                    fos.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }   
		            }   
		        } 
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Variant of writeBytes that overwrites the file.
	 */
	public static boolean writeBytes(String absPath, byte[] byteArray, int start, int end){
		return writeBytes(absPath, byteArray, start, end, false);
	}

	/**
	 * Replaces the file's whole content with the string.
	 */
	public static boolean writeString(String absPath, String writtenString){
		return writeTextFile(absPath, writtenString, false);
	}
	
	/**
	 * Writes through FileWriter in the platform default charset. The text reaches the file when
	 * close runs in the finally block, which happens after the true result has been decided.
	 */
	public static boolean writeTextFile(String absPath, String writtenString, boolean append){
		BufferedWriter out = null;   
        try {   
            FileWriter fstream = new FileWriter(new File(absPath), append);   
            out = new BufferedWriter(fstream);   
            out.write(writtenString);
            return true;
        }catch (IOException e) {   
            e.printStackTrace();   
        }finally{   
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }   
            }
        }
        return false;
	}
	
	/**
	 * mkdir creates only the last path level: unlike mkdirs, it does not create missing parents,
	 * and its result is ignored.
	 */
	public static void createDirectory(String dirPath) {
		try {
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) { 
				dirFile.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the file into buf starting at offset.
	 * @return Number of bytes read, or -1 if the file is missing or cannot be read.
	 */
	public static int readToBuffer(File file, byte[] buf, int offset) {
		int backValue = 0;
		if(!file.exists()){
			backValue = -1;
		}
		else{
			BufferedInputStream inBuff = null;
			try {
				inBuff = new BufferedInputStream(new FileInputStream(file));
				// One read call fills at most buf.length - offset bytes: with a 100-byte buf and
				// offset 20 it reads up to 80, and it may return fewer. An empty file returns -1,
				// the end-of-stream value.
				backValue = inBuff.read(buf, offset, buf.length-offset);
			} catch (Exception e) {
				e.printStackTrace();
				backValue = -1;
			}
			finally {
				if (inBuff != null) {
					try {
						inBuff.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}	
		return backValue;
	}
	
	public static int readToBuffer(String filePath, byte[] buf, int offset) {
		return readToBuffer(new File(filePath), buf, offset);
	}
	
	/**
	 * Returns null when the file does not exist or cannot be opened; the caller owns the stream
	 * and must close it.
	 */
	public static FileInputStream openInputStream(String filePath ) {
		FileInputStream fis = null;
		File file = new File( filePath);
		if ( file.exists()) {
			try {
				fis = new FileInputStream( file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return fis;
	}
	
	/**
	 * Creates or truncates the file unless append is true; returns null on failure, and the caller
	 * must close the stream.
	 */
	public static FileOutputStream openOutputStream( String filePath, boolean append ) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( new File( filePath), append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fos;
	}
	
	/**
	 * Sizes the array from file.length() and fills it with a single read call; returns null for a
	 * missing file or a read error.
	 */
	public static byte[] readAllBytes( File file) {

		byte[] backValue = null;

		if (!file.exists()) {
			backValue = null;
		} else {
			BufferedInputStream inBuff = null;
			try {
				inBuff = new BufferedInputStream(new FileInputStream(file));
				int fileSize = (int)file.length();
				backValue = new byte[fileSize];
				inBuff.read(backValue);
			} catch (Exception e) {
				e.printStackTrace();
				backValue = null;
			} finally {
				if (inBuff != null) {
					try {
						inBuff.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return backValue;
	}

	public static byte[] readAllBytes( String filePath) {
		return readAllBytes( new File( filePath));
	}
	
	/**
	 * Changes the file name extension.
	 * @return New file name.
	 */
	public static String replaceExtension(String fileName, String extName){
		// Cuts at the last dot anywhere in the string, directory parts included, so extName must
		// carry its own dot: "a.txt" with ".bak" gives "a.bak". A name without a dot is returned
		// unchanged.
		String backValue = fileName;
		
        int i = fileName.lastIndexOf(".");
        if (i != -1){
        	backValue = fileName.substring(0, i)+ extName;
        }
        return backValue;
	}
	
	/**
	 * Removes the file name extension.
	 * @return File name without its extension.
	 */
	public static String removeExtension(String fileName){
		return replaceExtension(fileName, "");
	}
	
	/**
	 * Scans the plain files directly inside filePath, parses the first numberLength characters of
	 * each name as an int, and returns the largest value. It returns -1 if no name parses or the
	 * directory cannot be listed. For example, with numberLength 3, "007.log" and "012.jpg" give
	 * 12, while "ab1.txt" is skipped by the empty catch.
	 */
	public static int getMaxFileNumber(String filePath, int numberLength) {
		
		int iMaxFileNameNum = -1;
		
		if(filePath.charAt(filePath.length() - 1) != '/')
			filePath += "/";
		
		File pathFiles = new File(filePath);
		File []filesArray = pathFiles.listFiles();
		
		if(filesArray != null) {
		
			for(int i = 0; i < filesArray.length; i++) {
				
				if(!filesArray[i].isDirectory()) {
				
					String fileName = filesArray[i].getName();
					
					if(fileName.length() >= numberLength) {
					
						String strFileNameNum = fileName.substring(0, numberLength);
						
						try {
							
							int iFileNameNum = Integer.parseInt(strFileNameNum);
							
							if(iFileNameNum > iMaxFileNameNum)
								iMaxFileNameNum = iFileNameNum;
						} 
						catch (Exception e) {}
					}
				}
			}
			
			return iMaxFileNameNum;
		}
		else
			return iMaxFileNameNum;
	}
	
	/**
	 * Returns the names, not paths, of the immediate subdirectories. The array is empty when there
	 * are none, and the result is null when dirPath is not an existing directory or cannot be
	 * listed.
	 */
	public static String []listSubDirs(String dirPath) {
		
		String []dirsArray = null;
		
		File dir = new File( dirPath);
		if ( dir.exists() && dir.isDirectory()) {
			File listFiles[] = dir.listFiles();
			if ( listFiles != null) {
				ArrayList<String> list = new ArrayList<String>();
				for ( int i = 0; i < listFiles.length; ++i) {
					if ( listFiles[i].isDirectory()) {
						list.add( listFiles[i].getName());
					}
				}
				dirsArray = list.toArray( new String[0]);
			}
		}
		
		return dirsArray;
	}
	
	/**
	 * Writes a zip holding one entry, named by the file's bare name, and copies the data one byte
	 * at a time. Any failure is printed and the method returns normally.
	 */
	public static void zipFile(String filepath, String destFilePath) {
		
		try {
			File file = new File(filepath);
			File zipFile = new File(destFilePath);

			InputStream inBuff = new FileInputStream(file);

			ZipOutputStream zipOutBuff = new ZipOutputStream(new FileOutputStream(zipFile));

			try {
			zipOutBuff.putNextEntry(new ZipEntry(file.getName()));

			int temp = 0;
			while ((temp = inBuff.read()) != -1) {
				zipOutBuff.write(temp);
			}

			} finally {
				inBuff.close();
				zipOutBuff.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	} 
	
	/**
	 * Adds each direct child of dirpath as an entry named dirName/childName, so extracting
	 * recreates the top-level directory. The first child that cannot be opened as a file ends the
	 * loop through the outer catch. A path that is not a directory yields an empty zip.
	 */
	public static void zipDirectory(String dirpath, String destZipPath) {
		
		try {
			File file = new File(dirpath);

			File zipFile = new File(destZipPath);

			ZipOutputStream zipOutBuff = new ZipOutputStream(new FileOutputStream(zipFile));
			InputStream inBuff = null;
			try {
			if (file.isDirectory()) {
				File[] files = file.listFiles();

				for (int i = 0; i < files.length; i++) {

					inBuff = new FileInputStream(files[i]);

					zipOutBuff.putNextEntry(new ZipEntry(file.getName()+File.separator+files[i].getName()));

					int temp = 0;
					while ((temp = inBuff.read()) != -1) {
						zipOutBuff.write(temp);
					}
					inBuff.close();
				}
			}

			} finally {
				if (inBuff != null) {
					inBuff.close();
				}
				zipOutBuff.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	} 
	
	/**
	 * Extracts the entry named filename to outfilepath, creating or truncating that file. A
	 * missing entry gives a null ZipEntry, so getInputStream fails, and the error is printed and
	 * swallowed.
	 */
	public static void unzipEntry(String zippath, String outfilepath, String filename) {

		try {
			File file = new File(zippath);

			File outFile = new File(outfilepath);

			ZipFile zipFile = new ZipFile(file);

			InputStream input = null;

			OutputStream output = null;

			try {
			ZipEntry zipEntry = zipFile.getEntry(filename);

			input = zipFile.getInputStream(zipEntry);

			output = new FileOutputStream(outFile);

			int temp = 0;
			while ((temp = input.read()) != -1) {
				output.write(temp);
			}
			
			input.close();
			output.close();

			} finally {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry names come from a ZipInputStream, but their contents are read through the ZipFile by
	 * the same entry; the finally block closes both handles. Existing files are overwritten, and
	 * the first error stops all remaining entries.
	 */
	public static void unzipAll(String zippath, String outzippath) {

		try {
			File file = new File(zippath);

			ZipFile zipFile = new ZipFile(file);

			ZipInputStream zipInput = new ZipInputStream(new FileInputStream(file));

			try {

			ZipEntry zipEntry = null;

			InputStream input = null;

			OutputStream output = null;

			while ((zipEntry = zipInput.getNextEntry()) != null) {

				System.out.println("\u89e3\u538b\u7f29" + zipEntry.getName() + "\u6587\u4ef6");

				File outFile = new File(outzippath + File.separator + zipEntry.getName());

				// Rejects any entry whose resolved path leaves outzippath, such as "../x", before
				// anything is written for it; the thrown IOException ends the whole extraction.
				if (!isInsideDirectory(new File(outzippath + File.separator), outFile)) {
					throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// All missing parent directory levels are created here.
				if (!outFile.getParentFile().exists()) {
					outFile.getParentFile().mkdirs();
				}
				if (!outFile.exists()) {
					outFile.createNewFile();
				}

				input = zipFile.getInputStream(zipEntry);

				output = new FileOutputStream(outFile);

				int temp = 0;
				while ((temp = input.read()) != -1) {
					output.write(temp);
				}
				
				input.close();
				output.close();
			}
			} finally {
				zipInput.close();
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The separator added to
	 * basePath stops a sibling such as "/data/out2/f" from matching the base "/data/out".
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Returns the length in bytes, or -1 if nothing exists at the path.
	 */
	public static long getFileSize(String filePath){

		long backValue = -1;
		
		File file = new File(filePath);
		
		if(file.exists()){
			backValue = file.length();
		}
		
		return backValue;
		
	}
	
	/**
	 * Returns null when the file cannot be opened or BitmapFactory cannot decode it.
	 */
	public static Bitmap decodeBitmap(String absPath){
		
		FileInputStream fis = null;
		
		Bitmap backValue = null;
		
		try {
			fis = new FileInputStream(absPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(fis != null){
			
			backValue = BitmapFactory.decodeStream(fis);
			
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}	
		return backValue;
	}
	
	public static String currentTimestamp(){
		return timeFormat.format(new Date());
	}
	
	/**
	 * Appends one block to the log: four newlines, the timestamp, two newlines, then the message,
	 * with a null message written as "null". A null or empty path does nothing. A missing file is
	 * created, but its parent directories are not.
	 */
	public static void writeLog(String fileFullPath, String info){
		
		if(fileFullPath == null || fileFullPath.isEmpty()){
			return;
		}
		
		File file = new File(fileFullPath);
		
		PrintStream printStream = null;
		OutputStream os = null;
		
		String logInfo = info;
		if(info == null){
			logInfo = "null";
		}
		
		try {
			
			if(!file.exists()){
				file.createNewFile();
			}
			
			if(file.exists()){
				
				String time = timeFormat.format(new Date());
				
				os = new FileOutputStream(file, true);
				printStream = new PrintStream(os);
				printStream.append("\n\n\n\n");
				printStream.append(time).append("\n\n");
				printStream.append(logInfo);
				os.close();
				printStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				
				if(printStream != null){
					printStream.close();
				}
				if(os != null){
					os.close();
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Size of the file system that holds path, computed as block size times block count with the
	 * int-returning StatFs getters, whose deprecation warnings are suppressed. The values are
	 * widened to long before multiplying, so large volumes do not overflow int. A null path
	 * returns -1.
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalSpace(String path){

		if (path != null) {
			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long totalBlocks = sf.getBlockCount();
			return blockSize * totalBlocks;
		}
		
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	public static long getAvailableSpace(String path){

		if (path != null) {
			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long availableBlocks = sf.getAvailableBlocks();
			return blockSize * availableBlocks;
		}

		return 0;
	}
}
