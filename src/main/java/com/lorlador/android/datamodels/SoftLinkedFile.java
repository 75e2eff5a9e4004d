package com.lorlador.android.datamodels;

import java.io.File;

/**
 * Pairs a link name with the File it refers to. The fields are public as well as reachable through
 * the accessors, and nothing checks for null.
 */
public class SoftLinkedFile {

	public String softname;
	public File file;

	public SoftLinkedFile(String softlinkname, File f) {
		softname = softlinkname;
		file = f;
	}

	/**
	 * @return the softname
	 */
	public String getSoftname() {
		return softname;
	}

	/**
	 * @param softname the softname to set
	 */
	public void setSoftname(String softname) {
		this.softname = softname;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	
}
