/*
 * Declares the cloud-to-device message permission name as a nested constant for this package.
 */
package com.dalvidor.worldwarfare.gp;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.gp.permission.C2D_MESSAGE";
	}
}
