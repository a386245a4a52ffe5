package com.hpplay.common.utils;

import java.text.DecimalFormat;

public class FormatUtil {
	private final static String TAG = "FormatUtil";

	/**
	 * 数字前补0，例如按格式"000"将7格式化为007
	 * 
	 * @param fmtstr
	 *            format pattern, such as "000"
	 * @param fmtnum
	 *            source string, such as 7
	 * @return format result string, or null if parsing fails
	 */
	public static String numPreAddZero(String fmtstr, String fmtnum) {
		try {
			Integer _num = Integer.parseInt(fmtnum);
			DecimalFormat df = new DecimalFormat(fmtstr);
			return df.format(_num);
		} catch (Exception e) {
			LeLog.w(TAG, "numPreAddZero error");
		}
		return null;
	}
}
