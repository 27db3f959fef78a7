package com.velvalia.hcicloudsdk.common;

/**
 * Name and value pair for one capability property. Both are null until set.
 */
public class CapabilityPropertyItem {
	private String mPropertyName;
	private String mPropertyValue;

	/**  
	 * @return the property name.  
	 */
	public String getPropertyName() {
		return mPropertyName;
	}

	/**
	 * @param propertyName
	 *            the property name to set
	 */
	public void setPropertyName(String propertyName) {
		this.mPropertyName = propertyName;
	}

	/**  
	 * @return the property value.  
	 */
	public String getPropertyValue() {
		return mPropertyValue;
	}

	/**
	 * @param propertyValue
	 *            the property value to set
	 */
	public void setPropertyValue(String propertyValue) {
		this.mPropertyValue = propertyValue;
	}

}
