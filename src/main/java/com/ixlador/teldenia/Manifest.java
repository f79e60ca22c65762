/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.ixlador.teldenia;

public final class Manifest{
	public static final class permission
	{
		/**
		 * 个推用户唯一化权限
		 */
	    public static final String teldenia="getui.permission.GetuiService.com.ixlador.teldenia";
	}
}
