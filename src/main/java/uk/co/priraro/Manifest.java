/*
 * Holds the app's custom permission names as string constants for permission declarations and
 * checks.
 */
package uk.co.priraro;

public final class Manifest {
	public static final class permission {
		/**
		 * equals "uk.co.priraro.permission.UA_DATA"
		 */
		public static final String UA_DATA = "uk.co.priraro.permission.UA_DATA";

		public static final String C2D_MESSAGE = "uk.co.priraro.permission.C2D_MESSAGE";
	}
}
