/*
 * Describes the update and cross-promotion entries that AdmobUtils.connect builds from downloaded
 * or stored JSON with Gson. Gson fills fields by their names, so each field name here, including
 * the spelling of moveingName, is the JSON key it reads, and the outer key is "list".
 */
package com.simple.apps.wallpaper.video.utils;

import java.util.ArrayList;

class AdmobList {
	/**
	 * Stays null until set or filled by Gson; connect iterates it directly, so JSON without a
	 * "list" key makes that loop throw.
	 */
	private ArrayList<Data> list;
	
	public ArrayList<Data> getDataList(){
		return list;
	}
	public void setDataList(ArrayList<Data> list) {
		this.list = list;
	}
	
	/**
	 * Every value is kept as the received text; connect treats null or empty strings as absent and
	 * parses versionCode (after trim) and downloadApi with Integer.parseInt.
	 */
	class Data {
		private String packageName;  // 부모앱의 패키지명
		private String moveingName;	// 이동할 앱의 패키지명
		private String versionCode;	 // 설치된 앱의 버전코드와 비교한다
		private String downloadPkg; // 다운로드 해야할 앱의 패키지명 
		private String downloadApi; // 최소 안드로이드 버전정보
		private String translateUrl;
		
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getMoveingName() {
			return moveingName;
		}
		public void setMoveingName(String moveingName) {
			this.moveingName = moveingName;
		}
		public String getVersionCode() {
			return versionCode;
		}
		public void setVersionCode(String versionCode) {
			this.versionCode = versionCode;
		}
		public String getDownloadPkg() {
			return downloadPkg;
		}
		public void setDownloadPkg(String downloadPkg) {
			this.downloadPkg = downloadPkg;
		}
		public String getDownloadApi() {
			return downloadApi;
		}
		public void setDownloadApi(String downloadApi) {
			this.downloadApi = downloadApi;
		}
		
		public String getTranslateUrl() {
			return translateUrl;
		}
		public void setTranslateUrl(String translateUrl) {
			this.translateUrl = translateUrl;
		}
		
		@Override
		public String toString() {
			return String.format("packageName : %s,\n" +
								"moveingName : %s,\n" +
								"versionCode : %s,\n" +
								"downloadApi : %s,\n" +
								"downloadPkg : %s,\n" +
								"translateUrl : %s",
								packageName, moveingName, versionCode, downloadApi, downloadPkg, translateUrl);
		}
	}
}
