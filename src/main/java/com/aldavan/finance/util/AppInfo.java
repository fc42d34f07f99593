/*
 * Holds an app's label, version code, version name and first install time as strings;
 * ApkUtil.loadAppInfo fills it, with all nulls on failure.
 */
package com.aldavan.finance.util;

public class AppInfo {
	private String name;
	private String vCode;
	private String vName;
	private String time;

	public AppInfo(String name, String vCode, String vName, String time) {
		this.name = name;
		this.vCode = vCode;
		this.vName = vName;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getvCode() {
		return vCode;
	}

	public String getvName() {
		return vName;
	}

	public String getTime() {
		return time;
	}
}
