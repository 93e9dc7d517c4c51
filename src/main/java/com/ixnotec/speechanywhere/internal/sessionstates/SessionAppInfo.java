/*
 * Groups a user id, an account token, a partner token and an application name in one object,
 * stored unchanged in public mutable fields.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

public class SessionAppInfo {

	public String userId;
	public String accountToken;
	public String partnerToken;
	public String applicationName;

	public SessionAppInfo(String userId, String accountToken,
			String partnerToken, String applicationName) {
		this.userId = userId;
		this.accountToken = accountToken;
		this.partnerToken = partnerToken;
		this.applicationName = applicationName;
	}
}
