/*
 * Chooses which toto manifest the viewer uses and keeps archives on disk in step with it.
 * selectManifest tries a manifest bundled in assets, then a saved local manifest, then the remote
 * one, and sets currentManifest with sourceType 2 for local use or 1 for remote. Before a remote
 * or bundled manifest is accepted, its archive versions are compared with the saved manifest.
 * Changed archives are fetched, unpacked under dataDir/toto/<sanitized domain>/archive and merged
 * into its cache directory. The new manifest text is then saved as the local manifest unless an
 * archive could not be read.
 */
package oz.toto.framework;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.util.WebResourceUtil;

public class ManifestLoader {
	
	OZTotoWebView				  webView = null;
	/**
	 * Null until selectManifest succeeds, and read through getCurrentManifest.
	 */
	Manifest					  currentManifest = null;
	// Set when an archive could not be read, so the manifest is not saved and the archive is
	// fetched again next time.
	boolean						  archiveMissing = false;
	
	public Manifest getCurrentManifest() {
		return currentManifest;
	}

	public ManifestLoader(OZTotoWebView webView) {
		this.webView = webView;
		// The field is assigned first because the started task works through this loader.
		new SelectManifestTask(this).execute();
	}
	
	/**
	 * Returns true once currentManifest is set and false when no usable manifest is found. Any
	 * Throwable, including those rethrown from updateArchive, ends here as false.
	 */
	final boolean selectManifest() {
		try{
			// Remote 객체 / Local 객체 / 비교한 Remote Manifest
			Manifest    	  remote = null;
			Manifest    	  local = null;
			
			// Local Manifest 경로와 사용할 Manifest의 Catch 변수
			String 			  loc = getLocalManifestPath();
			Manifest    	  use = null;
			
			// 1. PackageInfo 가 있다면 ASSETS 내부 Manifest를 가져와서 Local와 비교한다.
			// 2. remote가 null아니고 변경사항이 있다면 Remote Archive Version을 비교, ZipDownload를 진행 Local에 저장함.
			if(sourceExists(getPackageInfoPath(), "ASSETS")) {
				// The bundled manifest lives in the package folder chosen by matching the current
				// URL in packageinfo.js.
				use = loadManifest(getPackageFolder() + "/toto.manifest.js", "ASSETS");
				local = loadManifest(loc, "LOCAL");
				
				// Syncing runs even when the bundled manifest is not used below, so the saved
				// local manifest is replaced by the bundled text whenever all its archives could
				// be read.
				if(use != null)
					syncArchivesFromAssets(local, use);
				
				// A bundled manifest with only an offline page is used at once. One with an online
				// page falls through to the local and remote checks.
				if(use != null && WebResourceUtil.isEmpty(use.onlineUrl) && !WebResourceUtil.isEmpty(use.offlineUrl)) {
					use.sourceType = 2;
					use.source = "LOCAL";
					currentManifest = use;
					return true;
				}
			}
			
			if(sourceExists(loc, "LOCAL"))			 {
				// Read again because the asset sync above may have just rewritten this file.
				local = loadManifest(loc, "LOCAL");
				
				// A saved manifest with an online page still prefers a fresh remote manifest, and
				// useManifest falls back to this one when offline.
				if(local != null && !WebResourceUtil.isEmpty(local.onlineUrl)) {
					return useManifest(local, loc);
				} else if(local != null && WebResourceUtil.isEmpty(local.onlineUrl)) {
					local.sourceType = 2;
					// onlineUrl is empty in this branch, so only offlineUrl decides whether the
					// manifest is usable.
					if(!WebResourceUtil.isEmpty(local.offlineUrl) || !WebResourceUtil.isEmpty(local.onlineUrl)){
						local.source = "LOCAL";
						currentManifest = local;
						return true;
					}
					Log.e(OZTotoWebView.logTag, "[ERROR] Local Manifest failed.");
					return false;
				}
			}

			// Reached when no local manifest file exists or it could not be parsed.
			if(WebResourceUtil.isNetworkAvailable(ViewerEnvironment.currentActivity)){
				remote = loadManifest(getRemoteManifestUrl(), "REMOTE");
				if(remote == null){
					// local may still hold the manifest read in the assets branch; otherwise
					// another read is tried.
					local = (local != null) ? local : loadManifest(loc, "LOCAL");
					if(local != null && !WebResourceUtil.isEmpty(local.offlineUrl)) {
						local.sourceType = 2;
						local.source = "LOCAL";
						currentManifest = local;
						return true;
					}
					Log.e(OZTotoWebView.logTag, "[ERROR] Local Manifest failed.");
					return false;
				}
				
				// Runs before currentManifest is set, so an IOException while writing archives or
				// the manifest skips the assignment and selectManifest returns false.
				syncArchivesFromRemote(local, remote);
				
				remote.sourceType = 1;
				remote.source = "REMOTE";
				currentManifest = remote;
				return true;
			}
			
			// Offline with no usable saved manifest, nothing can be shown.
			if(local == null || WebResourceUtil.isEmpty(local.offlineUrl)) {
				Log.e(OZTotoWebView.logTag, "[ERROR] Local Manifest failed.");
				return false;
			}
			local.sourceType = 2;
			local.source = "LOCAL";
			currentManifest = local;
			return true;

		}catch(Throwable t){
			t.printStackTrace();
		}
		return false;
	}
	
	private String getPackageInfoPath() {
		return "toto/packageinfo.js";
	}

	private String getLocalManifestPath(){
		return WebResourceUtil.getAppRootDir() + "/toto.manifest.js";
	}

	/**
	 * Applies the same remote-first order to a local manifest that has an online page. A readable
	 * remote manifest wins after its archives are synced; otherwise local is used if it has an
	 * offline page.
	 */
	private boolean useManifest(Manifest local, String loc){
		Manifest remote = null;
		boolean isConnected =  WebResourceUtil.isNetworkAvailable(ViewerEnvironment.currentActivity);
		
		if(isConnected){
			try{
				remote = loadManifest(getRemoteManifestUrl(), "REMOTE");
				if(remote == null) {
					local = (local != null) ? local : loadManifest(loc, "LOCAL");
					if(local != null && !WebResourceUtil.isEmpty(local.offlineUrl)){
						local.sourceType = 2;
						local.source = "LOCAL";
						currentManifest = local;
						return true;
					}
					Log.e(OZTotoWebView.logTag, "[ERROR] Local Manifest failed.");
					return false;
				}
				else {
					syncArchivesFromRemote(local, remote);
				}

				remote.sourceType = 1;
				remote.source = "REMOTE";
				currentManifest = remote;
				return true;

			}catch(Exception e){ 
				e.printStackTrace(); 
				// A failure while fetching or syncing counts as offline, so the local manifest is
				// tried below.
				isConnected = false;
			}
		}
		if(!isConnected){
			if(local != null && !WebResourceUtil.isEmpty(local.offlineUrl)){
				local.sourceType = 2;
				local.source = "LOCAL";
				currentManifest = local;
				return true;
			}
		}			
		return false;
	}
	
	/**
	 * Packageinfo 파일을 읽는다.
	 */
	public String readPackageInfo(){
		String s = null;
		try {

			AssetManager assetManager = webView.getActivity().getResources().getAssets();
			InputStream targetStream;

			targetStream = assetManager.open(getPackageInfoPath());
			// Sizes the buffer with available() and reads once, and returns null on IOException.
			byte[] buffer = new byte[targetStream.available()];

			targetStream.read(buffer);
			targetStream.close();
			s = new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	

	/**
	 * Picks the package whose domain, with one trailing slash dropped ("x/y/" compared as "x/y"),
	 * equals the current URL ignoring case. The last match wins, and with no match it only logs
	 * and returns "toto/".
	 */
	private String getPackageFolder() throws JSONException{
		String matchedPackageId = "";
		JSONObject jsonObj = new JSONObject(readPackageInfo());
		JSONArray  infos   = jsonObj.getJSONArray("package");			
		for(int i=0; i<infos.length(); i++){
			JSONObject o = infos.getJSONObject(i);
			
			String domain = o.get("domain").toString();
			int lastIndex = domain.lastIndexOf("/");
			if(lastIndex == domain.length() - 1) domain = domain.substring(0, lastIndex);				
			
			String packageID = o.get("id").toString();
			
			if(domain.equalsIgnoreCase(ViewerEnvironment.getCurrentUrl())){
				matchedPackageId = packageID;
			}
		}
		
		if(matchedPackageId.equalsIgnoreCase("")){
			System.out.println("URL file not found error : "+ViewerEnvironment.getCurrentUrl());
		}
		
		return "toto/"+matchedPackageId;
	}

	/**
	 * Remote toto.manifest.js 경로
	 */
	private String getRemoteManifestUrl() {
		return ViewerEnvironment.getCurrentUrl() + "/toto.manifest.js";
	}
	
	/**
	 * Local Card, Phone Assets
	 */
	private boolean sourceExists(String path, String source){
		// Asset paths are probed by opening them and LOCAL checks file existence. REMOTE and
		// unknown sources report false.
		if(WebResourceUtil.isEmpty(path)) return false;
		try{
			if(source.equals("ASSETS")) {
			    AssetManager assetManager = webView.getActivity().getResources().getAssets();
				InputStream targetStream = assetManager.open(path);
				targetStream.close();
				return true;
			}
			else if(source.equals("LOCAL")) {
				return (new File(path)).exists();
			}
			else if(source.equals("REMOTE")) {
				throw new Exception("not supported.");
			}
		}catch(Throwable t){
			if(OZTotoWebView.getDebugMode()) 
				System.out.println(t.getLocalizedMessage());
		}		
		return false;
	}
		
	private Manifest loadManifest(String path, String source){
		// Returns null when the source cannot be read or the text is not a valid manifest, and
		// callers treat null as absent.
		Manifest manifest = new Manifest();
		try{
			String strJSON = null;			
			if(source.equals("ASSETS")) {
				
				try {
				    AssetManager assetManager = webView.getActivity().getResources().getAssets();
					InputStream targetStream = assetManager.open(path);
					byte[] array = WebResourceUtil.readAllBytes(targetStream);
					strJSON = new String(array);
					
				} catch (Throwable e) {
					// Asset read errors return null without the debug logging the other sources
					// get.
					return null;
				}
			
			} else if(source.equals("LOCAL")) {
				FileInputStream fis = new FileInputStream(path);
				byte[] array = WebResourceUtil.readAllBytes(fis);
				strJSON = new String(array);
			}
			else if(source.equals("REMOTE")) {
				byte[] array = WebResourceUtil.downloadUrl(path);
				// A null download means the remote manifest is unavailable, so no parse is
				// attempted.
				if(array == null) return null;
				strJSON = new String(array);
			}
			manifest.parse(strJSON, source);
		}catch(Throwable t){
			if(OZTotoWebView.getDebugMode()){
				System.out.println(t.getLocalizedMessage());
				t.printStackTrace();
			}
			return null;
		}
		return manifest;
	}

	
	/**
	 * Makes the on-disk archives match the remote manifest, then saves its text as the local
	 * manifest. With no local manifest every listed archive is downloaded and unpacked; otherwise
	 * versions decide. For example, local {a:1, b:2} and remote {a:2, c:1} refresh a, add c, drop
	 * b and then rebuild the cache.
	 */
	private void syncArchivesFromRemote(Manifest local, Manifest remote) throws IOException{
		Iterator<String> iterator = null;
		// Reset on each sync. Null archive data here or in updateArchive sets it, which skips the
		// final manifest save.
		archiveMissing = false;
		
		if(local == null){
			iterator = remote.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();
				
				String archivePath = WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + archiveName;
				byte[] archiveData = null;
				
				try {
					// Download errors are swallowed and treated as missing data.
					archiveData =  WebResourceUtil.downloadUrl(ViewerEnvironment.getCurrentUrl() + "/" + archiveName);
				} catch (Throwable t) {
				}
				

				if(archiveData == null){
					archiveMissing = true;
					continue;
				}

				File file = new File(archivePath);
				new File(file.getParent()).mkdirs();
				
				FileOutputStream output = new FileOutputStream(archivePath);
				output.write(archiveData);
				output.close();
				
				// Drops the last extension to name the unpack directory, so "core.zip" gives
				// "core". ".zip" keeps its name because a dot at index 0 is ignored.
				String versionRemovedName = archiveName;
				int lastDot = archiveName.lastIndexOf(".");
				if(lastDot > 0)	{
					versionRemovedName = archiveName.substring(0, lastDot);
				}
				
				// Unpacked twice: into archive/<name>, which later cache rebuilds copy from, and
				// into the cache directory.
				extractArchive(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + versionRemovedName, null, archivePath);
				extractArchive(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache", versionRemovedName, archivePath);
			}			
		}
		else{
			boolean needBootSync = false;
			iterator = remote.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();
				
				// An archive absent locally, or with a strictly higher remote version, is fetched
				// again; equal or lower versions are left alone.
				if(!local.archiveVersions.containsKey(archiveName)){
					updateArchive(archiveName, true, true);
					needBootSync = true;
				}
				else{
					Integer e_new = (Integer)remote.archiveVersions.get(archiveName);
					Integer e_old = (Integer)local.archiveVersions.get(archiveName);
					if(e_new.intValue() > e_old.intValue()){
						updateArchive(archiveName, true, true);	
						needBootSync = true;
					}	
				}
			}
			
			// Archives the remote no longer lists are removed; updateArchive with add false
			// deletes only their unpacked directory.
			iterator = local.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();
				if(!remote.archiveVersions.containsKey(archiveName)){
					updateArchive(archiveName, false, true);
					needBootSync = true;
				}
			}
			
			// The cache is rebuilt from scratch by merging the contents of every unpacked archive
			// directory. All archives share one cache tree, and a file copied later in listing
			// order overwrites one at the same path.
			if(needBootSync){ 
				File f = new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache");
				if(f.exists())
					deleteRecursive(f);
				f.mkdirs();

				// Only directories are copied, so the zip files kept beside them are skipped.
				for(File file : new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive").listFiles()){
					if(file.isDirectory()){
						copyRecursive(file, new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache"), true);
					}
				}
			}
		}
		//checkin toto_path in "manifest.js
		if(archiveMissing) return;
		// Reached only when every archive was read. A manifest with unread archives is therefore
		// not saved, and its versions are compared again on the next run.
		File m = new File(getLocalManifestPath());
		if(!m.getParentFile().exists()){
			m.getParentFile().mkdirs();
		}
		FileOutputStream output = new FileOutputStream(m);
		remote.writeAndClose(output, remote.rawContent);
	}
	
	/**
	 * Turns a URL into one directory name. The scheme, colons, percent signs and dots are removed
	 * and each slash becomes "_oz_", so "x.y:80/a" gives "xy80_oz_a".
	 */
	public static String sanitizeDomain(String domain) {
		domain = domain.replace("http://", "");
		domain = domain.replace("https://", "");
		domain = domain.replace(":", "");
		domain = domain.replace("%", "");
		domain = domain.replace(".", "");
		domain = domain.replace("/", "_oz_");		
		return domain;
	}

	/**
	 * ASSETS 내부 archive Sync 루틴
	 */
	private void syncArchivesFromAssets(Manifest local, Manifest remote) throws IOException{
		Iterator<String> iterator = null;
		archiveMissing = false;
		
		if(local == null){
			iterator = remote.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();

				String archivePath = WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + archiveName;
				byte[] archiveData = null;

				try {
					// The package folder is looked up again for each archive, and any read failure
					// counts as a missing archive.
					archiveData = WebResourceUtil.readAllBytes(webView.getActivity().getResources().getAssets().open(getPackageFolder() + "/" + archiveName));
				} catch (Throwable t) {
				}

				if(archiveData == null){
					archiveMissing = true;
					continue;
				}

				File file = new File(archivePath);
				new File(file.getParent()).mkdirs();
				
				FileOutputStream output = new FileOutputStream(archivePath);
				output.write(archiveData);
				output.close();
				
				String versionRemovedName = archiveName;
				int lastDot = archiveName.lastIndexOf(".");
				if(lastDot > 0)	{
					versionRemovedName = archiveName.substring(0, lastDot);
				}
				
				extractArchive(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + versionRemovedName, null, archivePath);
				extractArchive(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache", versionRemovedName, archivePath);
			}
		}
		else{
			boolean needBootSync = false;
			iterator = remote.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();
				
				if(!local.archiveVersions.containsKey(archiveName)){
					updateArchive(archiveName, true, false);
					needBootSync = true;
				}
				else{
					Integer e_new = (Integer)remote.archiveVersions.get(archiveName);
					Integer e_old = (Integer)local.archiveVersions.get(archiveName);
					if(e_new.intValue() > e_old.intValue()){
						updateArchive(archiveName, true, false);	
						needBootSync = true;
					}	
				}
			}
			
			iterator = local.archiveVersions.keySet().iterator();
			while(iterator.hasNext()){
				String archiveName = iterator.next();
				if(!remote.archiveVersions.containsKey(archiveName)){
					updateArchive(archiveName, false, false);
					needBootSync = true;
				}
			}
			
			if(needBootSync){ 
				File f = new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache");
				if(f.exists())
					deleteRecursive(f);
				f.mkdirs();

				for(File file : new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive").listFiles()){
					if(file.isDirectory()){
						copyRecursive(file, new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/cache"), true);
					}
				}
			}
		}
		//checkin toto_path in "manifest.js
		if(archiveMissing) return;
		File m = new File(getLocalManifestPath());
		if(!m.getParentFile().exists()){
			m.getParentFile().mkdirs();
		}
		FileOutputStream output = new FileOutputStream(m);
		remote.writeAndClose(output, remote.rawContent);
	}
	
	/**
	 * Remote 또는 ASSETS에서 Archive를 갱신한다.
	 * 
	 * 1. Delete Recursive Archive Directory.
	 * 2. Download Resource byte array or copy from asset folder.
	 * 3. WriteFile to /archive/{archive}
	 * 4. extractArchive
	 */
	private void updateArchive(String archive, boolean add, boolean bRemote){
		try{
			String name = archive;
			int lastDot = archive.lastIndexOf(".");
			if(lastDot > 0)	{
				name = archive.substring(0, lastDot);
			}
			
			File f = new File(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + name);
			
			if(f.exists()){
				deleteRecursive(f);
			}
			
			if(add){
				f.mkdirs();
				byte[] archiveData = null;
				String archiveURL = "";
				
				if(bRemote){	
					archiveURL = ViewerEnvironment.getCurrentUrl() + "/" + archive;
					archiveData =  WebResourceUtil.downloadUrl(archiveURL);
				}
				else {
					try {
						archiveURL = getPackageFolder() + "/" + archive;
						archiveData = WebResourceUtil.readAllBytes(webView.getActivity().getResources().getAssets().open(getPackageFolder() + "/" + archive));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Without data the freshly created empty directory stays in place and the manifest
				// save is blocked.
				if(archiveData == null){
					System.out.println("URL file not found error : "+archiveURL);
					archiveMissing = true;
					return;
				}
				
				String archivePath = WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + archive;
				new File(archivePath).getParentFile().mkdirs();
					
				FileOutputStream output = new FileOutputStream(archivePath);
				output.write(archiveData);
				output.close();
				
				// Unpacks only into archive/<name>; the caller's rebuild refreshes the cache
				// afterwards.
				extractArchive(WebResourceUtil.dataDir + "/toto/" + sanitizeDomain(ViewerEnvironment.getCurrentUrl()) + "/archive/" + name, null, archivePath);
			}			
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	// Rethrows any exception unchecked so it reaches the caller.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Unzips zipFileName into tgtPath. Entries always land under tgtPath itself, and subPath only
	 * chooses which directory is deleted beforehand and on failure. It is synchronized on the
	 * loader so two extractions do not interleave.
	 */
	private synchronized void extractArchive( String tgtPath, 
									 		  String subPath, 
									 		  String zipFileName ) throws FileNotFoundException
	{
		String path = tgtPath + ((subPath == null) ? "" : "/" + subPath);
		File tgtFile = new File(path);
		if(tgtFile.exists()){
			deleteRecursive(tgtFile);
		}
		tgtFile.getParentFile().mkdirs();
		
		zipFileName = normalizePath(zipFileName);
		tgtPath = normalizePath(tgtPath);
		long start = System.currentTimeMillis();
        final int BUFFER = 8192;
		byte[] buf = new byte[BUFFER];
		
		File f = new File(zipFileName);
		FileInputStream fis = new FileInputStream(f);	
			
		ZipInputStream zis = new ZipInputStream(fis);
		
		try{
			String basePath = new File(tgtPath).getCanonicalPath();
			ZipEntry ze;
			while((ze = zis.getNextEntry()) != null){			
				String zentryName = ze.getName();
				String fullPath = normalizePath(tgtPath + "/" + zentryName);
				
				File file = new File(fullPath);
				String filePath = file.getCanonicalPath();
				// An entry whose canonical path falls outside tgtPath stops the extraction with an
				// IOException, which the catch below handles.
				if(!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)){
					throw new IOException("Invalid zip entry: " + zentryName);
				}
				if(OZTotoWebView.getDebugMode()) Log.d(OZTotoWebView.logTag, "unzip fullpath is " + fullPath);
				if(ze.isDirectory()){
					file.mkdirs();
				}
				else{
					file.getParentFile().mkdirs();
					int size = 0;
					FileOutputStream fout = new FileOutputStream(file);
					try {
						while((size=zis.read(buf))!= -1) fout.write(buf, 0, size);
						
						fout.flush();
					} finally {
						fout.close();
					}
				}
			}
			fis.close();
		}catch(Throwable t){
			// On failure the partly written target directory and the zip file are both deleted,
			// and the error is not passed to the caller.
			t.printStackTrace();
			try { zis.close(); } catch (IOException e) {}
			deleteRecursive(tgtFile);
			new File(zipFileName).delete();
		}
		long end = System.currentTimeMillis();
		long milec = end - start;
		if(OZTotoWebView.getDebugMode()) System.out.println("Unzip Time Check :: >> " + milec/1000 + "." + milec%1000 + " sec. elapsed...");
	}
		
	/**
	 * Keeps the first character and rejoins the rest on single slashes, dropping empty segments
	 * and a trailing slash, so "/a//b\c/" becomes "/a/b/c". path must be non-empty.
	 */
	private String normalizePath(String path){
		StringBuffer buffer = new StringBuffer(path.substring(0, 1));
		
		StringTokenizer tok = new StringTokenizer(path.substring(1, path.length()), "/\\");
		while(tok.hasMoreTokens()){
			buffer.append(tok.nextToken() + "/");
		}
		
		if(buffer.charAt(buffer.length()-1) == '/'){
			int index = buffer.length();
			buffer.replace(index-1, index, "");
		}	
		
		return buffer.toString();
	}
	
	
	/**
	 * Deletes children depth-first, then the given file or directory. A plain file has no listing
	 * and is simply deleted.
	 */
	public void deleteRecursive(File mFile){
		File[] files = mFile.listFiles();

		if(OZTotoWebView.getDebugMode()) System.out.println("Cleaning out folder:" + mFile.toString());
		
		if(files != null)
		{
			for(File file : files) {
				if(file.isDirectory()){
					if(OZTotoWebView.getDebugMode()) System.out.println("Deleting file:" + file.toString());
					deleteRecursive(file);
					file.delete();
				}
				else{
					file.delete();
				}
			}
		}
		mFile.delete();
	}
	
	/**
	 * Copies child into parent. rootDir true skips a plain file passed at the top level, while
	 * directories are recreated and their files copied at any depth.
	 */
	public void copyRecursive(File child, File parent, boolean rootDir) throws IOException
	{
		if (child.isDirectory())
		{
			if (!parent.exists())
			{
				parent.mkdirs();
				System.out.println("Directory copied from " + child + "  to " + parent);
			}

			String files[] = child.list();
			for (String file : files)
				copyRecursive(new File(child, file), new File(parent, file), false);
		}
		else if(!rootDir)
		{
			InputStream in = new FileInputStream(child);
			OutputStream out = new FileOutputStream(parent);

			byte[] buf = new byte[4096];

			int len;
			try {
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			
			System.out.println("File copied from " + child + " to " + parent);
		}
	}
	
}
