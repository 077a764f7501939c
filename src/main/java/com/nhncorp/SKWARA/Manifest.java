/*
 * Declares one permission name as a constant for other code to reference.
 */
package com.nhncorp.SKWARA;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.nhncorp.SKWARA.permission.C2D_MESSAGE";
	}
}
