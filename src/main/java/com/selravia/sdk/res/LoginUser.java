/*
 * Describes a logged-in user and offers queryUsers overloads that fill a caller's list with online
 * users through a NetClient. Each shorter overload supplies a default and delegates: a missing
 * issuee becomes null, and a missing client becomes GlobalHelper.getClient(). The returned int is
 * whatever queryOnlineUsers returns.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.NetClient;

import java.io.Serializable;
import java.util.List;

/**
 * 登录用户.
 */
public class LoginUser implements Serializable {
	
	private static final long serialVersionUID = -7065634958860296167L;

	// 用户的Id
	public String userId;

	// 密码
	public String password;

	// 认证方式
	public String validationType;

	// 随机码
	public String random;

	// 设备类型
	public String clientType;

	// 身份标识
	public String identity;

	// 权限授权标记
	public boolean authorized;

	public String cuid;

	public int level;

	public static final String USER_ID = "UserID";
	public static final String CLIENT_TYPE = "ClientType";
	public static final String VALIDATION_TYPE = "ValidationType";
	public static final String IDENTITY = "Identity";
	public static final String CUID = "CUID";

	/**
	 * 以集合的形式获取到当前的登录用户.
	 */
	public static int queryUsers(List<LoginUser> destUsers) {
		return queryUsers(destUsers, null);
	}

	public static int queryUsers(List<LoginUser> destUsers, String issuee) {
		return queryUsers(destUsers, issuee, GlobalHelper.getClient());
	}


	/**
	 * destUsers receives the results, and netClient is dereferenced directly, so it must not be
	 * null.
	 */
	public static int queryUsers(List<LoginUser> destUsers, String issuee,
			NetClient netClient) {
		return netClient.queryOnlineUsers(destUsers, issuee);
	}

}
