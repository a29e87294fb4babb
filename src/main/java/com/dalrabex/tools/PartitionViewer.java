/*
 * Command-line entry that opens standard input as a UTF-8 reader, then closes it without reading.
 */
package com.dalrabex.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class PartitionViewer {
	
	public static void main(String[] args) throws Exception {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in, Charset.forName("UTF-8")))) {
		}
	}
}
