/*
 * Carries one account's credentials, company ids, server address type, app channel and push and
 * advertisement settings as plain mutable fields. UpdateAccountResult overwrites every field from
 * another instance. isAvailable judges the record usable only from six of the string fields. The
 * other fields, including the settings URL, the two JSON strings and the push flag, never affect
 * that check.
 */
package com.velvalia.hcicloudsdk.api;

import com.velvalia.hcicloudsdk.common.utils.PlatformUtil;

/**
 * 账号信息结果
 */
public class TxAccountResult {
	/** 客户端调用所需的appKey */
	private String appKey;
	/** 客户端调用所需的developerKey */
	private String developerKey;
	/** Android平台AppChannel */
	private String appChannel;
	/** 服务器地址类型 */
	private String serverAddressType;
	
	/** 集团id */
	private String tid;
	/** 企业id */
	private String eid;
	/** 是否需要推送 */
	private boolean needPush;
	/** 设置接口调用地址*/
	private String txSettingUrl;
	/** 推送配置（JSON） */
	private String pushJson;
	/** 广告配置（JSON） */
	private String advertisementJson;
	
	/**
	 * Copies all ten fields from other, empty ones included, so values already held here are
	 * overwritten even by null. A null other throws NullPointerException.
	 */
	public void UpdateAccountResult( TxAccountResult other ) {
		// The copy order does not matter, because each setter assigns one field and nothing else.
		this.setAppKey( other.getAppKey() );
		this.setDeveloperKey( other.getDeveloperKey() );
		this.setAppChannel( other.getAppChannel() );
		this.setEid( other.getEid() );
		this.setTid( other.getTid() );
		// needPush is a primitive, so it is always copied as true or false and never left unset.
		this.setNeedPush( other.isNeedPush() );
		this.setServerAddressType( other.getServerAddressType() );
		this.setTxSettingUrl( other.getTxSettingUrl() );
		this.setPushJson( other.getPushJson() );
		this.setAdvertisementJson( other.getAdvertisementJson() );
	}
	
	public String getAppKey() {
		return appKey;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public String getDeveloperKey() {
		return developerKey;
	}
	
	public void setDeveloperKey(String developerKey) {
		this.developerKey = developerKey;
	}
	
	public String getAppChannel() {
		return appChannel;
	}
	
	public String getServerAddressType() {
		return serverAddressType;
	}
	
	public void setServerAddressType(String serverAddressType) {
		this.serverAddressType = serverAddressType;
	}
	
	public void setAppChannel(String appChannel) {
		this.appChannel = appChannel;
	}
	
	public String getTid() {
		return tid;
	}
	
	public void setTid(String tid) {
		this.tid = tid;
	}
	
	public String getEid() {
		return eid;
	}
	
	public void setEid(String eid) {
		this.eid = eid;
	}
	
	public boolean isNeedPush() {
		return needPush;
	}
	
	public void setNeedPush(boolean needPush) {
		this.needPush = needPush;
	}
	
	/**
	 * Returns false as soon as PlatformUtil.isEmpty reports any of appKey, developerKey, tid, eid,
	 * serverAddressType or appChannel empty. For example, an instance with all six set except
	 * appChannel is not available. txSettingUrl, pushJson, advertisementJson and needPush are not
	 * checked.
	 */
	public boolean isAvailable() {
		if(PlatformUtil.isEmpty(appKey)
				|| PlatformUtil.isEmpty(developerKey)
				|| PlatformUtil.isEmpty(tid)
				|| PlatformUtil.isEmpty(eid)
				|| PlatformUtil.isEmpty(serverAddressType)
				|| PlatformUtil.isEmpty(appChannel) ) {
			return false;
		}
		// Reached only when all six required strings passed the emptiness check.
		return true;
	}
	
	/**
	 * The settings URL is stored as given, and nothing in this class validates or reads it.
	 */
	public void setTxSettingUrl( String txSettingUrl ) {
		this.txSettingUrl = txSettingUrl;
	}
	
	public String getTxSettingUrl() {
		return txSettingUrl;
	}
	
	public String getPushJson() {
		return pushJson;
	}
	
	/**
	 * Holds the push configuration as a raw JSON string, unparsed and unchecked here.
	 */
	public void setPushJson(String pushJson) {
		this.pushJson = pushJson;
	}
	
	public String getAdvertisementJson() {
		return advertisementJson;
	}
	
	/**
	 * The advertisement configuration is also kept as unparsed JSON text, and isAvailable ignores
	 * it.
	 */
	public void setAdvertisementJson(String advertisementJson) {
		this.advertisementJson = advertisementJson;
	}
}
