package com.valsalor.dvsdk.managers;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test host: Robolectric keeps static fields alive from one test to the next in the same JVM,
 * where Android would have started a new process. This forgets the library's process-wide state.
 */
public final class DvsdkState {
	private DvsdkState() {
	}

	public static void reset() {
		try {
			set(DVSDKServiceImpl.class, "instance", null);
			set(RequestService.class, "mPendingSavedRequestsCount", -1);
			set(ErrorManagerImpl.class, "errorReportsRetryCount", 0);
			Field visits = RequestService.class.getDeclaredField("visitOfView");
			visits.setAccessible(true);
			((Map<?, ?>) visits.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
