package com.velvalia.hcicloudsdk.common;

/**
 * @brief Basic structure of a session.
 * 
 */
public class Session {
	/** invalid session. */
	public static final int INVALID_SESSION_ID = -1;

	/**
	 * Starts at -1, so a session that has never been assigned an id reads as invalid.
	 */
	private int mSessionId = INVALID_SESSION_ID;

	/**  
	 * @return  { return session id }.  
	 */
	public int getSessionId() {
		return mSessionId;
	}

	/**
	 *  { set the session id }.  
	 * @param sessionId
	 *            { session id }
	 */
	public void setSessionId(int sessionId) {
		this.mSessionId = sessionId;
	}

	/**
	 *  { whether two session are same. If same, return true or false.}.  
	 * @param session
	 *            { the other session }
	 * @return  { whether are same }.
	 */
	public boolean equal(Session session) {
		// A null session never matches.
		if (session == null) {
			return false;
		}
		// Compares ids only, so two sessions that were never started also match each other.
		if (session.getSessionId() == mSessionId) {
			return true;
		}
		return false;
	}

	/**
	 *  { copy session function }.  
	 * @return  { copy of the session }.
	 */
	public Session copy() {
		// New object holding the same id, so setting the id on one later does not change the
		// other.
		Session session = new Session();
		session.setSessionId(mSessionId);
		return session;
	}
}
