/*
 * Stand-in for com.ilmen.commonlib.utils.ValidationUtils, a library that no registry serves:
 * written from the app's calls.
 */
package com.ilmen.commonlib.utils;

public class ValidationUtils {
	/** A mainland China mobile number: 11 digits, the first of them 1. */
	public static boolean phoneCheck(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}
}
