/*
 * Defines the cloud-to-device message permission name as a string constant nested under
 * permission.
 */
package com.dalvidor.worldwarfare.cloudmessage;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.dalvidor.worldwarfare.gp.permission.C2D_MESSAGE";
	}
}
