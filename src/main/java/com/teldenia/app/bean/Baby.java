/*
 * Holds a baby's profile, with every field given a default at construction, and turns the birth
 * time into an age string of years and months.
 */
package com.teldenia.app.bean;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Baby {
	public transient static final int GENDER_MALE = 0;
	public transient static final int GENDER_FEMALE = 1;
	
	public long birth;
	public int weight;
	public int height; 
	public String pic;
	public int gender;
	public String name;
	public long editTime;
	/**
	 * Being transient keeps the bitmap out of Java serialization, so only the pic string travels
	 * with a serialized copy.
	 */
	public transient Bitmap picToUpload;
	
	public Baby() {
		picToUpload = null;
		
		Calendar c = Calendar.getInstance();
		birth = c.getTime().getTime();
		
		gender = 0;
		weight = 20;
		height = 80;
		name = "";
		pic = "";
		editTime = 0;
	}
	
	/**
	 * Compares only the calendar year and month of now and of birth and ignores the day, so birth
	 * in March 2020 and now in January 2022 gives 2 years and -2 months, adjusted to 1年10个月. A
	 * zero year is left out, giving just the month part.
	 */
	public String getAgeString() {
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("M");
		
		Date dNow = new Date();
		Date dBirth = new Date(birth);
		
		int nowYear = Integer.parseInt(sdfYear.format(dNow));
		int birthYear = Integer.parseInt(sdfYear.format(dBirth));
		int nowMonth = Integer.parseInt(sdfMonth.format(dNow));
		int birthMonth = Integer.parseInt(sdfMonth.format(dBirth));
		
		int year = nowYear - birthYear;
		int month = nowMonth - birthMonth;
		
		if ( month < 0 ) {
			year -= 1;
			month += 12;
		}
		
		String str = "";
		if ( year > 0 ) {
			str += Integer.toString(year) + "年";
		}
		
		str += Integer.toString(month % 12) + "个月";
		
		return str;
		
	}
}
