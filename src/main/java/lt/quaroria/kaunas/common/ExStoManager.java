/*
 * Manages the app's files on external storage under Android/data/lt.quaroria.kaunas: the pictures,
 * map and music folders, the map file assembled from asset parts, and images and audio that mirror
 * database records. The getMissing methods compare names stored in the database with files found
 * on storage. They delete files no longer listed and return the names that still need downloading,
 * which the download methods then fetch into the matching folder. Paths built from outside names
 * for download, lookup or delete pass isInsideDir first. The synchronized static methods share the
 * class lock, so no two of them run at once.
 */
package lt.quaroria.kaunas.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import lt.quaroria.kaunas.db.DbCommons;
import lt.quaroria.kaunas.db.bean.ObjectPhotoBean;
import lt.quaroria.kaunas.db.table.ObjectPhotoTable;
import lt.quaroria.kaunas.db.table.RecordsAudioTable;

public class ExStoManager {
	
	private static final String CLASS_NAME = ExStoManager.class.getSimpleName();
	private static final String DIRECTORY_NAME = "Android/data/lt.quaroria.kaunas";
	
	public static void createAppDir() {
		createExternalDir(DIRECTORY_NAME);
		// create .nomedia entry to discard picture indexing in application gallery
		createExternalDir(DIRECTORY_NAME + File.separator + ".nomedia");
	}
	
	public static void createAppImgDir() {
		// Environment.DIRECTORY_PICTURES and DIRECTORY_MUSIC here only name subfolders inside the
		// app folder, not the shared public folders.
		createExternalDir(DIRECTORY_NAME + File.separator + Environment.DIRECTORY_PICTURES);
	}
	
	public static void createAppMapDir() {
		createExternalDir(DIRECTORY_NAME + File.separator + "map");
	}
	
	public static void createAppAudioDir() {
		createExternalDir(DIRECTORY_NAME + File.separator + Environment.DIRECTORY_MUSIC);
	}

	public static String getAppImgDir() {
		return getExternalDir(DIRECTORY_NAME + File.separator + Environment.DIRECTORY_PICTURES);
	}

	public static String getAppMapFileName() {
		return getExternalDir(DIRECTORY_NAME + File.separator + "map" + File.separator + TheConstants.MAP_NAME);
	}
	
	public static String getAppAudioDir() {
		return getExternalDir(DIRECTORY_NAME + File.separator + Environment.DIRECTORY_MUSIC);
	}
	
	// Concatenates the sorted map asset parts into the single map file
	public static void copyAppMapFile(Context context) {
		final AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(TheConstants.ASSET_MAP_CATALOG);
            if (files != null && files.length > 0) {
            	final ArrayList<String> filesList = new ArrayList<String>(Arrays.asList(files));
            	// Parts are joined in lexical name order, so their names must sort in the right
            	// sequence; for example part10 would come before part2.
            	Collections.sort(filesList);
                BufferedInputStream in;
                // One output stream receives every part in turn, and each part is closed in its
                // own finally before the next is opened.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(ExStoManager.getAppMapFileName()), 2048);
                try {
                    for (String filename : filesList) {
                        // copy divided map parts
                    	in = new BufferedInputStream(assetManager.open(TheConstants.ASSET_MAP_CATALOG + File.separator + filename), 2048);
                    	try {
                    		FileParser.copy(in, out);
                    	} finally {
                    		in.close();
                    	}
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (IOException ex) {
            // I/O errors end here with a log entry and the method returns normally; with no asset
            // parts no file is written, and the size check in SplashScreenAct is what notices a
            // wrong file on the next launch.
            Log.e(CLASS_NAME, "I/O Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
	}
	
	public static ArrayList<String> getMissingImageList() {
		final DbCommons dbCaller = DbCommons.getDbInstance();
		ArrayList<String> dbImages = null;
		try {
			dbImages = ObjectPhotoTable.getPhotoUriList(dbCaller.getReadDB());
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			// The connection is closed in finally; if the read throws, dbImages stays null.
			dbCaller.closeAllDB();
		}
		final HashSet<String> existingImageList = ExStoManager.getExistingImgFileList();
		final ArrayList<String> newImageList = new ArrayList<String>(); 
		// Each match is removed from the on-storage set, so after the loop the set holds only
		// files with no database entry, and these are deleted below. If dbImages is null the loop
		// is skipped and every image file found is deleted. Example: database {a/1.jpg, b/2.jpg}
		// and storage {a/1.jpg, c/3.jpg} return [b/2.jpg] and delete c/3.jpg.
		if (dbImages != null) {
			for (String dbFileName : dbImages) {
				if (existingImageList.contains(dbFileName)) {
					existingImageList.remove(dbFileName);
					continue;
				}
				Log.d(CLASS_NAME, "Image " + dbFileName + " will be added");
				newImageList.add(dbFileName); // image exist in DB but not in SDCARD
			}
		}
		Log.d(CLASS_NAME, "Will be deleted " + existingImageList.size() + " images");
		ExStoManager.removeAppImgFiles(existingImageList); // image should not exist in SDCARD
		Log.d(CLASS_NAME, "Will be added " + newImageList.size() + " images");
		return newImageList;
	}
	
	// get list of sound names in case that sound DB is different
	public static ArrayList<String> getMissingAudioList() {
		final DbCommons dbCaller = DbCommons.getDbInstance();
		ArrayList<String> dbAudio = null;
		try {
			dbAudio = RecordsAudioTable.getAudioUriList(dbCaller.getReadDB());
		} catch (Exception e) {
			MsgUtil.logError(e);
		} finally {
			dbCaller.closeAllDB();
		}
		final HashSet<String> existingAudioList = ExStoManager.getExistingAudioFileList();
		final ArrayList<String> newAudioList = new ArrayList<String>(); 
		// Same reconciliation as for images, with names of the form language folder / file; a null
		// database list means every audio file found is deleted.
		if (dbAudio != null) {
			for (String dbFileName : dbAudio) {
				if (existingAudioList.contains(dbFileName)) {
					existingAudioList.remove(dbFileName);
					continue;
				}
				Log.d(CLASS_NAME, "Audio " + dbFileName + " will be added"); // audio exist in DB but not in SDCARD
				newAudioList.add(dbFileName);
			}
		}
		Log.d(CLASS_NAME, "Will be deleted " + existingAudioList.size() + " audio");
		ExStoManager.removeAppAudioFiles(existingAudioList); // audio should not exist in SDCARD
		Log.d(CLASS_NAME, "Will be added " + newAudioList.size() + " audio");
		return newAudioList;
	}
	
	// method used to download a single DB image
	public static long downloadImageToAppImg(String normalPhotoUrl, String photoName) throws Exception {
		final String sep = File.separator;
		// photoName must be directory, separator, file; "d12/345.jpg" gives directory "d12" and
		// file "345.jpg". Without a separator indexOf returns -1 and substring throws.
		String directory = photoName.substring(0, photoName.indexOf(File.separator));
		String fileName = photoName.substring(photoName.indexOf(File.separator) + 1);
		
		File outputFile = new File(ExStoManager.getAppImgDir() + sep + directory, fileName);
		if (!isInsideDir(outputFile, ExStoManager.getAppImgDir())) {
			throw new IOException("Invalid photo name " + photoName);
		}
		createExternalDir(DIRECTORY_NAME + sep + Environment.DIRECTORY_PICTURES + sep + directory);
		// Only the file part is appended to the base URL, so the folder name is used for local
		// storage alone; the return value is the byte count written.
		return downloadFile(normalPhotoUrl + fileName, outputFile);
	}
	
	public synchronized static ArrayList<Uri> retrieveAppImgUriList(final ArrayList<ObjectPhotoBean> galleryObjects) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ArrayList<ObjectPhotoBean> existingGalleryObjects = new ArrayList<ObjectPhotoBean>();
		if (galleryObjects != null) {
			final String dirPath = ExStoManager.getAppImgDir() + File.separator;
			for (ObjectPhotoBean galleryObject : galleryObjects) {
				// The path is the first letter of the object type plus the object id as folder,
				// then photo id plus extension; for example type "church", object 12, photo 345
				// gives c12/345 plus the extension.
				File file = new File(dirPath + galleryObject.getObjectType().substring(0, 1) +
						galleryObject.getObjectId() + File.separator + galleryObject.getId() + galleryObject.getExtension());
				if (file.isFile()) {
					uris.add(Uri.parse(file.getAbsolutePath()));
					existingGalleryObjects.add(galleryObject);
				}
			}
			// The caller's list is rewritten in place to the beans whose file exists, in the same
			// order as the returned URIs, so index i in both refers to the same photo.
			galleryObjects.clear();
			galleryObjects.addAll(existingGalleryObjects);
		}
		return uris;
	}
	
	public synchronized static Uri getObjectAudioFile(final String audioName) {
		Uri uri = null;
		// Looks in the folder of the current TheGlobals.language; returns null when the file is
		// absent, is not a regular file, or resolves outside the audio folder.
		File audio = new File(getAppAudioDir() + File.separator + TheGlobals.language.name(), audioName);
		if (isInsideDir(audio, getAppAudioDir()) && audio.exists() && audio.isFile()) {
			uri = Uri.parse(audio.getAbsolutePath());
		}
		return uri;
	}
	
	// method used to download DB audio file
	public static long downloadObjectAudioFile(final String langCatalog, final String audioName) throws IOException {
		String directory = DIRECTORY_NAME + File.separator + Environment.DIRECTORY_MUSIC + File.separator + langCatalog;

		final File audioFile = new File(getAppAudioDir() + File.separator + langCatalog, audioName);
		if (!isInsideDir(audioFile, getAppAudioDir())) {
			throw new IOException("Invalid audio name " + langCatalog + File.separator + audioName);
		}
		createExternalDir(directory);
		// The remote path mirrors the local layout: base audio URL, then language folder, then
		// file name.
		final String audioUrl = TheConstants.SERVICE_AUDIO_DIR_URL + langCatalog + File.separator + audioName;
		Log.d(CLASS_NAME, "audio file URL " + audioUrl);
		return downloadFile(audioUrl, audioFile);
	}
	
	public static void deleteObjectAudioFile(final String audioName) {
		final String directory = getAppAudioDir() + File.separator + TheGlobals.language.name();
		final File audioFile = new File(directory, audioName);
		// Both an out-of-folder name and a failed delete are only logged; nothing is thrown.
		if (!isInsideDir(audioFile, getAppAudioDir()) || !audioFile.delete()) {
			MsgUtil.logError("Delete file " + audioName + " failed");
		} else {
			Log.d(CLASS_NAME, "audio file deleted " + audioName);
		}
	}
	
	private static boolean createExternalDir(String dirName) {
		boolean success = true;
		final String state = Environment.getExternalStorageState();

		// Check if external storage state is removed
		if (state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
			Log.w(CLASS_NAME, "External storage media removed.");
			success = false;
		} else {
			// Create external storage directories
			final File newDir = new File(getExternalDir(dirName));

			if(!newDir.exists()) {
				Log.d(CLASS_NAME, "Creating external directory " + newDir.getAbsolutePath());
				newDir.mkdirs();
			} else {
				Log.d(CLASS_NAME, "External directory " + newDir.getAbsolutePath() + " already exist.");
			}
		}
		return success;
	}
	
	private static String getExternalDir(final String dirName) {
		return Environment.getExternalStorageDirectory() + File.separator + dirName;
	}
	
	private static boolean isInsideDir(final File file, final String baseDir) {
		try {
			// The trailing separator stops a sibling with the same prefix, such as a Music2 folder
			// next to Music, from passing. Canonical paths resolve .. and links, so a name like
			// ../x is rejected, and a failure to resolve counts as outside.
			final String base = new File(baseDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			MsgUtil.logError(e);
			return false;
		}
	}
	
	public synchronized static HashSet<String> getExistingImgFileList() {
		HashSet<String> files = new HashSet<String>();
		final File imgDir = new File(getAppImgDir());
		if (imgDir.exists() && imgDir.isDirectory()) {
			// Only files exactly one folder deep are listed, as folder/file, matching the form of
			// database photo names; files directly in the pictures folder are ignored.
			for (File objDir : imgDir.listFiles()) {
				if (objDir.isDirectory()) {
					for (File objFile : objDir.listFiles()) {
						if (objFile.isFile()) {
							files.add(objDir.getName() + File.separator + objFile.getName());
						}
					}
				}
			}
		}
		Log.d(CLASS_NAME, "getExistingImgFileList count from SDCARD " + files.size());
		return files;
	}
	
	private synchronized static HashSet<String> getExistingAudioFileList() {
		HashSet<String> files = new HashSet<String>();
		final File audioDir = new File(getAppAudioDir());
		if (audioDir.exists() && audioDir.isDirectory()) {
			for (File langDir : audioDir.listFiles()) {
				if (langDir.isDirectory()) {
					for (File objFile : langDir.listFiles()) {
						if (objFile.isFile()) {
							files.add(langDir.getName() + File.separator + objFile.getName());
						}
					}
				}
			}
		}
		Log.d(CLASS_NAME, "getExistingAudioFileList count from SDCARD " + files.size());
		return files;
	}
	
	private static synchronized void removeAppImgFiles(final HashSet<String> fileNames) {
		File file;
		for (String fileName : fileNames) {
			// Names are relative to the pictures folder, as produced by getExistingImgFileList.
			file = new File(ExStoManager.getAppImgDir() + File.separator + fileName);
			if (!file.delete()) {
				MsgUtil.logError("Delete file " + file.getName() + " failed");
			}
		}
	}
	
	private synchronized static void removeAppAudioFiles(final HashSet<String> fileNames) {
		File file;
		for (String fileName : fileNames) {
			file = new File(ExStoManager.getAppAudioDir() + File.separator + fileName);
			if (!file.delete()) {
				MsgUtil.logError("Delete file " + file.getName() + " failed");
			}
		}
	}
	
	private static long downloadFile(String urlString, File outputFile) throws IOException {
		int sumReaded = 0;
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			final URL url = new URL(urlString);
			input = url.openStream();
			output = new FileOutputStream(outputFile);
			int bytesRead;
			// read returns -1 at end of stream, so the loop copies until then; the running total
			// is kept in an int and widened on return.
			while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
				output.write(buffer, 0, bytesRead);
				sumReaded += bytesRead;
			}
		} catch (MalformedURLException ex) {
			// A malformed URL is logged and the method returns 0 without creating the file; other
			// I/O errors are thrown after both streams are closed.
			MsgUtil.logError(ex);
		} finally {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
		}
		return sumReaded;
	}

}
