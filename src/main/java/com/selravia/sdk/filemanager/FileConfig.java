/*
 * Stores the metadata of one recorded .avi video or .jpg snapshot and round-trips it through an
 * XML sidecar file. writeFileConfig fills an instance from capture parameters and calls
 * saveConfig, which serializes the fields with XmlParser and leaves a .bak copy. loadConfigFile
 * maps a media path to its sidecar with configFileOf, falls back to the backup when the sidecar is
 * empty, and then loadConfig parses the Config element back into fields. The static videoConfigDir
 * and imageConfigDir are read by both the writer and the locator, so they must hold the same
 * values when a sidecar is written and when it is later looked up.
 */
package com.selravia.sdk.filemanager;

import android.annotation.SuppressLint;

import com.selravia.sdk.net.utils.FileOperation;
import com.selravia.sdk.net.utils.XmlParser;
import com.selravia.sdk.utils.ACommonMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileConfig {

	/**
	 * Used by both joinReasons and splitReasons, so a reason that itself contains ";" comes back
	 * as two entries after a save and load.
	 */
	private static final String reasonSeparator = ";";
	
	//extended reasons
	public final static int REASON_LOCAL = 0;
	public final static int REASON_REMOTE = 1;
	public final static int REASON_MCU = 2;
	
	/**
	 * Prefixes of the extendReasons entries built by writeFileConfig, such as "Latitude:" followed
	 * by the number; loadConfig finds the remark by searching the entries for remarkTag.
	 */
	public final static String fileNameTag = "FileName:";
	public final static String longitudeTag = "Longitude:" ;
	public final static String latitudeTag = "Latitude:" ;
	public final static String remarkTag = "Remark:" ;
	public final static String caseIdTag = "CaseId:" ;
	
	/**
	 * Config is the root element and carries Time, Maker and Version as attributes; PUID, Name,
	 * ResType and ResIdx sit inside the Res child, and every other tag sits directly under Config.
	 */
	public final static String configTag = "Config";
	public final static String timeTag = "Time";
	public final static String makerTag = "Maker";
	public final static String versionTag = "Version";
	public final static String resTag = "Res";
	
	public final static String puidTag = "PUID";
	public final static String nameTag = "Name";
	public final static String resTypeTag = "ResType";
	public final static String resIdxTag = "ResIdx";
	public final static String beginTimeTag = "BeginTime";
	public final static String reasonTag = "Reason";
	public final static String extendReasonTag = "ExtendReason";
	public final static String typeTag = "Type";
	public final static String endTimeTag = "EndTime";
	public final static String filePathTag = "FilePath";
	public final static String widthTag = "Width";
	public final static String heightTag = "Height";
	public final static String alreadyUploadTag = "AlreadyUpload";
	
	/**
	 * Saved by name() in the Type element and restored with valueOf, so renaming a constant makes
	 * loadConfig return null for sidecars written with the old name.
	 */
	public enum FileType {
		MPU_RECORD,		//移动视频
		MPU_SNAPSHOT,	//移动抓拍
		MCU_RECORD,		//中心录像
		MCU_SNAPSHOT,	//中心抓拍
		Remote
	}
	
	public String puid;
	public String resName;
	public String resType;
	public int resIdx = 0;
	public FileType fileType;
	public int width;
	public int height;
	/**
	 * Each list is stored as one ";"-joined element; loading clears the list before adding, so
	 * defaults are replaced rather than appended to.
	 */
	public List<String> reasons = new ArrayList<String>();
	public ArrayList<String> extendReasons = new ArrayList<String>();
	public long beginTime;
	public long endTime;
	/**
	 * configPath is the XML sidecar itself, filePath the media file it describes.
	 */
	public String configPath = "";
	public String filePath = "";
	public String remark = "";
	public int alreadyUpload = 0;
	
	/**
	 * Indexed by reasonIndex in writeFileConfig; with two entries, any index other than 0 or 1
	 * throws before a sidecar is written.
	 */
	public final static String[] VIDEO_REASONS = new String[] {"本地录像","网络录像"};
	public final static String[] SNAPSHOT_REASONS = new String[] {"本地抓拍", "网络抓拍"};
	public final static String mcuRecordName = "MCU录像";
	
	/**
	 * When null, the sidecar sits next to the media file; otherwise the directory is prefixed to
	 * the bare file name with no separator added, so the value must end with one.
	 */
	public static String videoConfigDir = null;
	public static String imageConfigDir = null;
	
	/**
	 * Deletes and recreates configPath, writes the whole XML, syncs it to disk, then copies it
	 * (FileOperation.moveFile keeps its source) to a .bak of the same name, which loadConfigFile
	 * restores when the sidecar is found empty. Always returns 0, even when the write throws.
	 */
	@SuppressLint("SimpleDateFormat")
	public int saveConfig() {
		try {
			// Deleting before creating means a failure below leaves an empty sidecar, which
			// loadConfigFile treats as damaged and replaces from the .bak.
			File configFile = new File(configPath);
			if( configFile.exists() ) {
				configFile.delete();
			}
			configFile.createNewFile();
			if( configFile.exists() ) {
				XmlParser parser = new XmlParser();
				Node rootNode = parser.createRoot(configTag,
					new String[]{timeTag,ACommonMethod.yyyy_mm_dd_hh_mm_ss_format.format(new Date()),makerTag,"Alex",versionTag,"1.0"}
					);
				// An unset fileType throws NullPointerException here; the catch below swallows it
				// and the sidecar stays empty.
				parser.addElement(rootNode,typeTag,fileType.name());
				parser.addElement(rootNode,filePathTag,filePath);
				parser.addElement(rootNode,widthTag, String.valueOf(width));
				parser.addElement(rootNode,heightTag, String.valueOf(height));
				Node node = parser.addChildNode(rootNode, new String[] {resTag});
				parser.addElement(node, puidTag, puid);
				parser.addElement(node, nameTag, resName);
				parser.addElement(node, resTypeTag, resType);
				parser.addElement(node, resIdxTag, String.valueOf(resIdx));
				parser.addElement(rootNode, beginTimeTag, String.valueOf(beginTime));
				parser.addElement(rootNode, endTimeTag, String.valueOf(endTime));
				parser.addElement(rootNode, reasonTag, joinReasons(reasons));
				parser.addElement(rootNode, extendReasonTag, joinReasons(extendReasons));
				parser.addElement(rootNode, alreadyUploadTag, String.valueOf(alreadyUpload));
				FileOutputStream fout = new FileOutputStream(configFile);

				fout.write(parser.toString().getBytes());
				fout.flush();
				// sync pushes the bytes to the storage device, so the sidecar is complete on
				// storage before the copy below reads it.
				fout.getFD().sync();
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when writing failed, so the backup is taken from whatever configPath holds at
		// that point.
		String backupFile = FileOperation.replaceExtension(configPath, ".bak");
		FileOperation.moveFile(configPath, backupFile);
		return 0;
	}
	
	/**
	 * Example: ["A","B"] gives "A;B", an empty list gives "" and null gives null; the separator
	 * goes only between items, never after the last one.
	 */
	public static String joinReasons(List<String> Reasons) {
		if( Reasons != null ) {
			StringBuilder reason = new StringBuilder();
			Iterator<String> it = Reasons.iterator();
			while( it.hasNext() ) {
				String s = it.next();
				reason.append(s);
				if( it.hasNext() ) {
					reason.append(reasonSeparator);
				}
			}
			return reason.toString();
		}
		return null;
	}
	
	/**
	 * split any string with delim:";"
	 */
	public static void splitReasons(List<String> to, String value) {
		// Example: "A;B" fills [A, B]; String.split drops trailing empty strings, so "A;;" gives
		// only [A]. A null list or value leaves the list untouched.
		if( to != null && value != null ) {
			to.clear();
			String[] tmp = value.split(reasonSeparator);
			for (String st : tmp) {
				to.add(st);
			}
		}
	}
	
	
	/**
	 * Returns null for a null path or a missing file, and for an unparsable Type, ResIdx or
	 * EndTime. A bad BeginTime, Reason, ExtendReason or AlreadyUpload only leaves that field at
	 * its default. Any other exception during the read, such as an empty FilePath or a non-numeric
	 * Width, is caught below and a partly filled config is returned.
	 */
	public static FileConfig loadConfig( String path ) {
		
		FileConfig config = null;
		try {
			if ( path != null ) {
				File configFile = new File(path);
				if( configFile.exists() ) {
					config = new FileConfig();
					// Set before parsing so the returned config can be saved back to the same
					// sidecar.
					config.configPath = configFile.getPath();
					try {				
						byte[] orig = new byte[1024];
						int len = 0;
						
						FileInputStream inputStream = new FileInputStream(configFile);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						while( true ) {
							len = inputStream.read(orig);
							if( len != -1 ) {
								out.write(orig, 0, len);
							} else {
								break;
							}
						}
						inputStream.close();
						// The whole file, read in 1024-byte chunks, is decoded as UTF-8 before
						// parsing.
						String strXml = new String( out.toByteArray(), "UTF-8" );
						NodeList nodeList = XmlParser.parseNodes(strXml);
						if (nodeList != null) {

							for (int i = 0; i < nodeList.getLength(); i++) {
								Node objNode = nodeList.item(i);
								if ( objNode.getNodeType() == Node.ELEMENT_NODE) {
									// 如果要处理一个节点的所有子节点，首先要获取第一个子节点
									if (objNode.getNodeName().equals(configTag)) {
										// Only the first element named Config is walked; the break
										// after its children ends the outer loop.
										Node nextNode = objNode.getFirstChild();
										while (nextNode != null) {
											// Skips whitespace text and other non-element children
											// between tags.
											if (nextNode instanceof Element) {
												if ( typeTag.equals(nextNode.getNodeName())) {
													Node node = nextNode.getFirstChild();
													try{
														// An unknown name throws IllegalArgumentException
														// and an empty element throws NullPointerException;
														// either makes the whole load return null.
														config.fileType = FileType.valueOf(node.getNodeValue());
													}catch (Exception e) {
														e.printStackTrace();
														return null;
													}
												} else if ( filePathTag.equals(nextNode.getNodeName())) {
													Node node = nextNode.getFirstChild();
													config.filePath = node.getNodeValue();
												} else if ( widthTag.equals(nextNode.getNodeName()) ) {
													Node node = nextNode.getFirstChild();
													config.width = Integer.parseInt(node.getNodeValue());
												} else if ( heightTag.equals(nextNode.getNodeName()) ) {
													Node node = nextNode.getFirstChild();
													config.height = Integer.parseInt(node.getNodeValue());
												} else if (resTag.equals(nextNode.getNodeName())) {
													Node res = nextNode.getFirstChild();
											        while( res != null ) {
											        	if ( puidTag.equals(res.getNodeName())){
															Node puidNode = res.getFirstChild();
															// PUID and Name are null-checked, so empty elements
															// leave those fields null; ResType has no such
															// check, and an empty one ends parsing through the
															// outer catch.
															if ( puidNode != null){
																config.puid = puidNode.getNodeValue();
															}
														} else if ( nameTag.equals(res.getNodeName())) {
															Node nameNode = res.getFirstChild();
															if (nameNode != null) {
																config.resName = nameNode.getNodeValue();
															}
														} else if ( resTypeTag.equals(res.getNodeName()) ) {
															Node resTypeNode = res.getFirstChild();
															config.resType = resTypeNode.getNodeValue();
														} else if (resIdxTag.equals(res.getNodeName()) ) {
															try {
																Node resIdxNode = res.getFirstChild();
																config.resIdx = Integer.parseInt(resIdxNode.getNodeValue());
															} catch (Exception e) {
																e.printStackTrace();
																return null;
															}
														}

														res = res.getNextSibling();
											        }
												} else if ( beginTimeTag.equals(nextNode.getNodeName()) ) {
													try {
														Node beginTimeNode = nextNode.getFirstChild();
														// Unlike EndTime, a bad begin time is tolerated and
														// leaves beginTime at 0.
														config.beginTime = Long.parseLong(beginTimeNode.getNodeValue());
													} catch (Exception e) {
														e.printStackTrace();
													}

												} else if ( endTimeTag.equals(nextNode.getNodeName())) {
													try {
														Node endTimeNode = nextNode.getFirstChild();
														config.endTime = Long.parseLong(endTimeNode.getNodeValue());
													} catch (Exception e) {
														e.printStackTrace();
														return null;
													}
												} else if( reasonTag.equals(nextNode.getNodeName())){
													try{
														Node reasonNode = nextNode.getFirstChild();
														String s = reasonNode.getNodeValue();
														if( s != null ) {
															splitReasons(config.reasons, s);
														}	
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else if ( extendReasonTag.equals(nextNode.getNodeName())) {
													try{
														Node reasonNode = nextNode.getFirstChild();
														String s = reasonNode.getNodeValue();
														if( s != null ) {
															splitReasons(config.extendReasons, s);
															// remark receives the whole first matching entry
															// with its prefix, e.g. "Remark:abc".
															for (int j = 0; j < config.extendReasons.size(); j++) {
																String item = config.extendReasons.get(j);
																if( item.contains(remarkTag) )
																{
																	config.remark = item;
																	break;
																}
															}
														}
													}catch (Exception e) {
														e.printStackTrace();
													}
												} else if ( alreadyUploadTag.equals(nextNode.getNodeName())) {
													try{
														Node alreadyuploadNode = nextNode.getFirstChild();
														config.alreadyUpload = Integer.parseInt(alreadyuploadNode.getNodeValue());
													}catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
											nextNode = nextNode.getNextSibling();
										}
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
		
		return config;
	}
	
	/**
	 * Only paths ending in .avi or .jpg produce a sidecar; anything else returns without writing.
	 * Example with videoConfigDir null: "/v/a.avi" gets "/v/a.xml"; with "/cfg/" it gets
	 * "/cfg/a.xml".
	 */
	public static void writeFileConfig( String puid,String filePath,int width,int height,double lat,double lon,long beginTime,long endTime,
			int reasonIndex) {
		FileConfig config = null;
		File path = new File(filePath);

		if( filePath.endsWith(".avi")) {
			config = new FileConfig();
			String newName = null;
			if( videoConfigDir == null ) {
				newName = filePath.replaceAll(".avi","." + "xml");
			} else {
				newName = videoConfigDir + path.getName().replaceAll(".avi","." + "xml");
			}

			config.filePath = filePath ;
			config.configPath = newName;
			
			config.reasons.add(VIDEO_REASONS[reasonIndex]);
			config.extendReasons.add(fileNameTag + path.getName());
			config.extendReasons.add(latitudeTag + lat );
			config.extendReasons.add(longitudeTag + lon );
			// remark is still "" at this point, so this entry is just "Remark:".
			config.extendReasons.add(remarkTag + config.remark );
			
			config.puid = puid;
			// Only the video branch sets resName; the snapshot branch leaves it null.
			config.resName = path.getName();
			config.fileType = FileType.MPU_RECORD;
			config.beginTime = beginTime;
			config.endTime = endTime;
			config.width = width;
			config.height = height;
			config.resType = "SELF";
		} else if( filePath.endsWith(".jpg")) {
			config = new FileConfig();
			String newName = null;
			if( imageConfigDir == null ) {
				newName = filePath.replaceAll(".jpg", "." + "xml");
			} else {
				newName = imageConfigDir + path.getName().replaceAll(".jpg", "." + "xml");
			}
			config.configPath = newName;
			config.filePath = filePath;
			
			config.reasons.add(SNAPSHOT_REASONS[reasonIndex]);
			config.extendReasons.add(fileNameTag + path.getName());
			config.extendReasons.add(latitudeTag + lat );
			config.extendReasons.add(longitudeTag + lon);
			config.extendReasons.add(remarkTag + config.remark );
			
			config.puid = puid;
			config.fileType = FileType.MPU_SNAPSHOT;
			config.beginTime = beginTime;
			config.endTime = endTime;
			config.width = width;
			config.height = height;
			config.resType = "SELF";
		} 
		
		if( config != null ) {
			config.saveConfig();
		}
	}
	
	public static void writeVehicleConfig( String puid,String filePath,int width,int height,double lat,double lon,long beginTime,long endTime,
			String platNum,String carColor ){
	}
	
	/**
	 * Returns null for unsupported extensions or a missing sidecar. A zero-length sidecar is
	 * deleted; if a .bak exists, it is restored and parsed, otherwise the result is null.
	 */
	public static FileConfig loadConfigFile(String filePath) {
		FileConfig config = null;
		File pathConfig = configFileOf(filePath);
		if ( pathConfig != null ) {
			if (pathConfig.exists()) {
				if( pathConfig.length() == 0	) {
					pathConfig.delete();	// 删除配置文件，异常错误
					String altConfigPath = FileOperation.replaceExtension(pathConfig.getAbsolutePath(), ".bak");
					if (FileOperation.fileExists(altConfigPath)) {
						FileOperation.moveFile(altConfigPath, pathConfig.getAbsolutePath());
						config = loadConfig(pathConfig.getPath());
					}	
				} else {
					config = loadConfig(pathConfig.getPath());
				} 
			}
		}
		return config;
	}
	
	/**
	 * Must map paths exactly as writeFileConfig builds configPath, or sidecars are looked for
	 * where they were never written. It also accepts .png, which writeFileConfig does not handle.
	 */
	public static File configFileOf(String filePath) {
		File pathConfig;
		File path = new File(filePath);

		if (filePath.endsWith(".avi")) {
				
			if ( videoConfigDir == null ) 
			{
				String confPath = filePath.replaceAll(".avi", "." + "xml");
				pathConfig = new File(confPath);
			} 
			else
			{
				String newName = path.getName().replaceAll(".avi", "." + "xml");
				pathConfig = new File(videoConfigDir + newName);
			}
		} 
		else if (filePath.endsWith(".jpg")) 
		{
			if (imageConfigDir == null) 
			{
				String confPath = filePath.replaceAll(".jpg", "." + "xml");
				pathConfig = new File(confPath);
			} 
			else
			{
				String newName = path.getName().replaceAll(".jpg", "." + "xml");
				pathConfig = new File(imageConfigDir + newName);
				pathConfig.exists();
			}
		}else if (filePath.endsWith(".png")) 
		{
			if (imageConfigDir == null)
			{
				String confPath = filePath.replaceAll(".png", "." + "xml");
				pathConfig = new File(confPath);
			}
			else
			{
				String newName = path.getName().replaceAll(".png", "." + "xml");
				pathConfig = new File(imageConfigDir + newName);
			}
		}else
		{
			// Other extensions have no sidecar, and callers get null.
			pathConfig = null;
		}
		
		return pathConfig;
	}
}
