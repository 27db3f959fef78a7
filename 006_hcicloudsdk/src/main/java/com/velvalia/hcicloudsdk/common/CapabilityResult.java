package com.velvalia.hcicloudsdk.common;

import java.util.ArrayList;

public class CapabilityResult {
	private ArrayList<CapabilityItem> mCapabilityList;

	/**  
	 * @return the capability list.  
	 */
	public ArrayList<CapabilityItem> getCapabilityList() {
		// Returns the stored list itself, or null if it was never set.
		return mCapabilityList;
	}

	/**
	 * @param capabilityList
	 *            the capability list to set
	 */
	public void setCapabilityList(ArrayList<CapabilityItem> capabilityList) {
		this.mCapabilityList = capabilityList;
	}

}
