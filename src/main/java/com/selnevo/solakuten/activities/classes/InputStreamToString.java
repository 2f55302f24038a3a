/*
 * Reads a whole input stream as UTF-8 text into one string.
 */
package com.selnevo.solakuten.activities.classes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class InputStreamToString {

	public String convertStreamToString(InputStream is) {
		String result = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		String line = null;

		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators and none are added back, so "a\nb" comes back
				// as "ab".
				sb.append(line);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		result = sb.toString();
		
		return result;
	}
}
