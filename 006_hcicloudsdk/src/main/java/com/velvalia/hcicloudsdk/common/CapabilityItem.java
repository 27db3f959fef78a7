package com.velvalia.hcicloudsdk.common;

import java.util.ArrayList;

/**
 * Plain holder for one capability entry. The fields stay false or null until their setters run.
 */
public class CapabilityItem {
	private boolean mIsCloud;
	private String mCapKey;
	private String mVersion;
	private ArrayList<CapabilityPropertyItem> mPropertyList;

	/**  
	 * @return the cloud.  
	 */
	public boolean isCloud() {
		return mIsCloud;
	}

	/**
	 * @param isCloud
	 *            the cloud to set
	 */
	public void setIsCloud(boolean isCloud) {
		this.mIsCloud = isCloud;
	}

	/**  
	 * @return the capkey.  
	 */
	public String getCapKey() {
		return mCapKey;
	}

	/**
	 * @param capkey
	 *            the capkey to set
	 */
	public void setCapKey(String capkey) {
		this.mCapKey = capkey;
	}

	/**  
	 * @return the version.  
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.mVersion = version;
	}

	/**  
	 * @return the property list.  
	 */
	public ArrayList<CapabilityPropertyItem> getPropertyList() {
		// Returns the stored list itself, not a copy, so changes made through it show up in this
		// item. Returns null if the list was never set.
		return mPropertyList;
	}

	/**
	 * @param propertyList
	 *            the property list to set
	 */
	public void setPropertyList(ArrayList<CapabilityPropertyItem> propertyList) {
		this.mPropertyList = propertyList;
	}
}
