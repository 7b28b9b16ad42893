/*
 * Shortens and formats names and other strings for display. ReduceNames builds on FirstNameOf and
 * FirstNameWithLetter to choose, for each full name, a short form that still tells neighbouring
 * names apart.
 */
package com.fenvitra.tipsupport.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class StringUtils {
	
	/**
	 * Expects a non-empty word; an empty string makes substring(0, 1) throw.
	 */
	public static String CapitalizeFirstLetter(String word) {
		StringBuffer sbuf = new StringBuffer();		
		sbuf.append(word.substring(0, 1).toUpperCase());
		sbuf.append(word.substring(1));
		return sbuf.toString();
	}
	
	public static String FirstNameOf(String full) {
		int pos = full.indexOf(' ');
		// Requiring pos > 0 means a name that starts with a space comes back whole.
		if (pos > 0) {
			return full.substring(0, pos);
		}
		return full;
	}
	
	public static String FirstNameWithLetter(String full) {
		String firstName;
		int pos = full.indexOf(' ');
		if (pos > 0) {
			StringBuffer sbuf = new StringBuffer();
			// pos + 2 keeps the space and one following character, so "Ann Lee" becomes "Ann L.";
			// at least one character must follow the first space.
			sbuf.append(full.substring(0, pos + 2));
			sbuf.append('.');
			firstName = sbuf.toString();
		} else {
			firstName = full;
		}
		return firstName;
	}
	
	public static ArrayList<String> ReduceNames(ArrayList<String> fullNames) {
		ArrayList<String> partNames = new ArrayList<String>();
		
		// first see if names are up against each other
		// no entry indicates no match
		// 1 indicates first names are up against each other
		// 2 indicates first names with last initial are up against each other
		HashMap<String,Short> matchMap = new HashMap<String,Short>();
		// Only neighbouring entries are compared, and a first name once marked 2 is never lowered
		// back to 1.
		for (int i = 0; i < fullNames.size(); i++) {
			String fullName = fullNames.get(i);
			String first = FirstNameOf(fullName);
			if (i + 1 < fullNames.size()) {
				String nextFullName = fullNames.get(i + 1);
				String nextFirst = FirstNameOf(nextFullName);
				if (first.equals(nextFirst)) {
					String firstWithLetter = FirstNameWithLetter(fullName);
					String nextFirstWithLetter = FirstNameWithLetter(nextFullName);
					if (firstWithLetter.equals(nextFirstWithLetter)) {
						matchMap.put(first, (short)2);
					} else {
						Short curMatch = matchMap.get(first);
						if (curMatch == null || curMatch < 2) {
							matchMap.put(first, (short)1);
						}
					}
				}
			}
		}
		// Example: ["Ann Lee", "Ann Moss", "Bob Ray"] gives ["Ann L.", "Ann M.", "Bob"], while
		// ["Ann Lee", "Ann Long"] marks Ann as 2 and keeps both full names. The mark applies to
		// every entry with that first name, whether adjacent or not.
		for (int i = 0; i < fullNames.size(); i++) {
			String fullName = fullNames.get(i);
			String first = FirstNameOf(fullName);
			Short match = matchMap.get(first);
			if (match == null) {
				partNames.add(first);
				continue;
			}
			if (match == 1) {
				String firstWithLetter = FirstNameWithLetter(fullName);
				partNames.add(firstWithLetter);
				continue;
			}
			partNames.add(fullName);
		}
		
		return partNames;
	}

    public static String GetCommaSeparated(ArrayList<String> nameList) {
        StringBuffer sbuf = new StringBuffer();
        for (String name : nameList) {
            if (sbuf.length() > 0) {
                sbuf.append(", ");
            }
            sbuf.append(name);
        }
        return sbuf.toString();
    }
    
    /**
     * Picks the outer quote by content. With no single quote, the string is wrapped in single
     * quotes. With only single quotes, it is wrapped in double quotes, so it's becomes "it's".
     * With both kinds, both are backslash-escaped and the string is wrapped in single quotes.
     */
    public static String getQuoted(String s) {
    	StringBuffer sbuf = new StringBuffer();
    	if (s.contains("'")) {
    		if (s.contains("\"")) {
    			s = s.replace("'", "\\'").replace("\"", "\\\"");
    			sbuf.append("'");
    			sbuf.append(s);
    			sbuf.append("'");
    		} else {
    			sbuf.append("\"");
    			sbuf.append(s);
    			sbuf.append("\"");
    		}
    	} else {
			sbuf.append("'");
			sbuf.append(s);			
			sbuf.append("'");
    	}
    	return sbuf.toString();
    }
	
	public static String getStackTrace(Exception e) {
	    Writer writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(writer);
	    e.printStackTrace(printWriter);
	    return writer.toString();
	}
}
