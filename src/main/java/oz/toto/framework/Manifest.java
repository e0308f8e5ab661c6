/*
 * Holds one parsed toto manifest. parse keeps the raw text and source, then reads the home pages,
 * navigator flags and archive versions, and writeAndClose writes text to a stream.
 */
package oz.toto.framework;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest{
	public 	boolean			  visible = true;
	public  boolean			  settingEnabled = false;
	// 1: remote manifest, 2: local manifest
	public  int				  sourceType = 1;
	public  String			  source = null;
	/**
	 * Maps archive file name to Integer version, and the loader compares these maps between
	 * manifests.
	 */
	public  HashMap			  archiveVersions = new HashMap();
	public  String			  onlineUrl;
	public  String 			  offlineUrl;
	/**
	 * Kept verbatim so the loader can save the exact text as the next local manifest.
	 */
	public  String			  rawContent = "";
	public  JSONObject		  json;
	JSONObject		  home;
	JSONObject		  navigator;

	public Manifest(){	}

	public void parse(String param, String src) throws JSONException{
		rawContent = param;
		source = src;
		
		json = new JSONObject(param);
		// A missing "home" or "navigator" object makes parse throw, while an absent or JSON-null
		// online or offline key leaves that field null.
		home = json.getJSONObject("home");

		if(!home.isNull("online")) {
			onlineUrl  = home.getString("online");
		}
		else {
			onlineUrl  = null;
		}
		if(!home.isNull("offline")) {
			offlineUrl = home.getString("offline");
		}
		else {
			offlineUrl = null;
		}

		//초기화
		navigator = json.getJSONObject("navigator");
		try{
			// Absent keys keep the current values, which are true and false on a new instance.
			visible = navigator.optBoolean("visible", visible);
			settingEnabled = navigator.optBoolean("setting", settingEnabled);
		}catch(Exception e){}

		try{
			// Any error in the archives section is swallowed, keeping the entries read so far.
			String strArchives = json.getString("archives");
			JSONArray archives = new JSONArray(strArchives);
			for(int i=0; i<archives.length(); i++){
				JSONObject o = archives.getJSONObject(i);
				String archiveName = o.getString("name");
				Integer archiveVers = o.getInt("version"); 
				archiveVersions.put(archiveName, archiveVers);
			}
		}catch(Exception e){}
		
	}
	
	
	public void writeAndClose(OutputStream out, String content){
		try {
			// Uses the platform default charset, and the stream is closed in every case.
			out.write(content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(out!=null) 
				try {
					out.close();
				} catch (Exception e2) {}
		}
	}
}
