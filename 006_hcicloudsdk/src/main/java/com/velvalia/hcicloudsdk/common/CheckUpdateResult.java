package com.velvalia.hcicloudsdk.common;

import java.util.ArrayList;

/**
 * Holder for a list of update items. The list is null until set.
 */
public class CheckUpdateResult {

	private ArrayList<CheckUpdateResultItem> mUpdateItemList;

	/**  
	 * @return the update item list.  
	 */
	public ArrayList<CheckUpdateResultItem> getUpdateItemList() {
		// Returns the stored list itself, not a copy, or null if it was never set.
		return mUpdateItemList;
	}

	/**
	 * @param updateItemList
	 *            the update item list to set
	 */
	public void setUpdateItemList(ArrayList<CheckUpdateResultItem> updateItemList) {
		this.mUpdateItemList = updateItemList;
	}
}
