/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric: with() records the kits and marks Fabric
 * initialized; there is no Fabric service behind it.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric
{
	private static volatile Fabric singleton;

	private final List<Kit> kits;

	private Fabric(List<Kit> kits)
	{
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits)
	{
		synchronized(Fabric.class)
		{
			if(singleton == null)
			{
				singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
			}
		}
		return singleton;
	}

	public static boolean isInitialized()
	{
		return singleton != null;
	}
}
