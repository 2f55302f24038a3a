/*
 * Holds a headline and five text rows that are set once through the constructor and read back
 * through getters. No value is checked or changed, so nulls pass through as given.
 */
package com.selnevo.solakuten.activities.classes;

public class BalanceItem {
	/**
	 * The rows are separate fields, not a list. Adding a sixth row means adding a field, a getter,
	 * a setter and a constructor argument.
	 */
	private String headline;
	private String row1;
	private String row2;
	private String row3;
	private String row4;
	private String row5;
	
	public BalanceItem(String headline, String row1, String row2, String row3, String row4, String row5) {
		setHeadline(headline);
		setRow1(row1);
		setRow2(row2);
		setRow3(row3);
		setRow4(row4);
		setRow5(row5);
	}

	public String getHeadline() {
		return headline;
	}

	public String getRow1() {
		return row1;
	}

	public String getRow2() {
		return row2;
	}

	public String getRow3() {
		return row3;
	}

	public String getRow4() {
		return row4;
	}
	
	public String getRow5() {
		return row5;
	}

	private void setHeadline(String headline) {
		this.headline = headline;
	}

	private void setRow1(String row1) {
		this.row1 = row1;
	}

	private void setRow2(String row2) {
		this.row2 = row2;
	}

	private void setRow3(String row3) {
		this.row3 = row3;
	}
	
	private void setRow4(String row4) {
		this.row4 = row4;
	}
	
	private void setRow5(String row5) {
		this.row5 = row5;
	}
}
