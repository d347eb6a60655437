/*
 * Periods the statistics can cover, from the last week to all time, each with a short code and the
 * string resource of its label.
 */
package com.peldeto.sa.statistics;

import com.peldeto.sa.R;

public enum StatisticPeriod {
	WEEK((short) 0, R.string.last_week), 
	ONE_MONTH((short) 1, R.string.last_month), 
	THREE_MONTH((short) 2, R.string.last_three_months),
	SIX_MONTH((short) 3, R.string.last_six_months), 
	ONE_YEAR((short) 4, R.string.last_year), 
	MORE_THAN_ONE_YEAR((short) 5, R.string.always);

	/**
	 * Codes run from 0 to 5 in declaration order, so each equals its constant's ordinal.
	 */
	private final short enumValue;
	private int resIdLabel;

	private StatisticPeriod(final short newValue, final int resId) {
		enumValue = newValue;
		resIdLabel = resId;
	}

	public short getValue() {
		return enumValue;
	}
	
	public int getResIdLabel() {
		return resIdLabel;
	}
}
