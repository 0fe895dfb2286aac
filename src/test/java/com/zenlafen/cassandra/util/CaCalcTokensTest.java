/*
 * Captures System.out while CaCalcTokens runs for 3 nodes, and checks that the lines starting with
 * "token: " are exactly the expected tokens in order.
 */
package com.zenlafen.cassandra.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CaCalcTokensTest {

	@Test
	public void printsOneExactTokenPerNode() {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The real stream is restored in finally so that a failing run does not leave output
		// redirected.
		PrintStream system = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			CaCalcTokens.main(new String[] { "3" });
		}
		finally {
			System.setOut(system);
		}

		// Other printed lines are ignored, and only token lines are compared.
		List<String> tokens = Arrays.stream(out.toString().split("\n"))
				.filter(line -> line.startsWith("token: "))
				.collect(Collectors.toList());

		// The values equal i times 2^127 divided by 3, rounded down, for i = 0, 1 and 2.
		assertEquals(Arrays.asList("token: 0",
				"token: 56713727820156410577229101238628035242",
				"token: 113427455640312821154458202477256070485"), tokens);
	}
}
