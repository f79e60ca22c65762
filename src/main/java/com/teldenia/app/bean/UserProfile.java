/*
 * Plain holder for a user's account fields, each set to an empty string, zero or false so that
 * none starts out null.
 */
package com.teldenia.app.bean;

public class UserProfile {
	public String name;
	public long createTime;
	public String pic;
	public String email;
	public long loginTimes;
	public String lastLoginIp;
	public String cellphone;
	public long id;
	public String rongyunToken;
	public boolean available;
	public int userType;
	
	public UserProfile() {
		name = "";
		createTime = 0;
		pic = "";
		email = "";
		loginTimes = 0;
		lastLoginIp = "";
		cellphone = "";
		id = 0;
		rongyunToken = "";
		available = false;
		userType = 0;
	}
}
