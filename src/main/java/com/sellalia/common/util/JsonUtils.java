package com.sellalia.common.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Utility methods for JSON parsing. */
public final class JsonUtils
{
	// String trimmed, or default value if empty or null

	public static String trimOrDefault(String value, String defaultValue)
	{
		return !AppUtils.isEmptyOrNull(value) ? value.trim() : defaultValue;
	}

    public interface JsonObjectParser<T>
    {
        T parse(JSONObject jsonObject);
    }

	/** Parse list of items from JSON array.
	 * Return null (not empty list) if the array is empty or not present. */
	public static <T> ArrayList<T> parseList(JSONArray json, JsonObjectParser<T> parser)
	{
		// Null for a missing or empty array. If every element is skipped, the result is an empty
		// list, not null.
		ArrayList<T> result = null;
		final int count = (json != null ? json.length() : 0);
		if (count != 0)
		{
            result = new ArrayList<T>(count);
			for (int i = 0; i < count; i++)
			{
				// Non-object elements and null parser results are skipped.
				JSONObject item = json.optJSONObject(i);
				if (item != null)
				{
                    T dataItem = parser.parse(item);
					if (dataItem != null)
						result.add(dataItem);
				}
			}
			// Skipped elements leave spare capacity.
			result.trimToSize();
		}
		return result;
	}
}
