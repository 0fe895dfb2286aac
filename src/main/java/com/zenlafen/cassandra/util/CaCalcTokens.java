package com.zenlafen.cassandra.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class CaCalcTokens {
	// Prints one token per node, derived from the 2^127 token range
	public static void main(String[] args) {
		if(args == null || args.length != 1) {
			System.out.println("USAGE: CaCalcTokens number_of_nodes");
			System.exit(-1);
		}
		// A non-numeric argument throws NumberFormatException; zero or negative counts print no
		// tokens.
		int nodes = Integer.parseInt(args[0]);
		double range = Math.pow(2, 127);
		for(int i=0; i < nodes; i++) {
			// The first node always gets token 0.
			if(i == 0) {
				System.out.println("token: " + 0);
			} else {
				// 2^127 is exact as a double, so the token is exact too
				BigInteger token = new BigDecimal(range).toBigInteger().multiply(BigInteger.valueOf(i));
				System.out.println("token: " + token.divide(BigInteger.valueOf(nodes)));
			}
		}
	}
}
