/*
 * Reads posted-date JSON into a DateInfo through a lazily created singleton. The key map built by
 * PostedDateField's constructors goes to the JsonParser base, createItem provides the DateInfo,
 * and parseField stores a value only for datePosted.
 */
package com.sellalia.common.catalog.json;

import android.text.TextUtils;

import com.sellalia.common.catalog.content.DateInfo;
import com.sellalia.common.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostedDateParser extends JsonParser {

    private static PostedDateParser instance;
    private static final HashMap<String, PostedDateField> fieldsByName = new HashMap<>();

    // Forces the enum to register its keys once the map exists.
    static {
        PostedDateField.values();
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PostedDateParser getInstance() {
        if (instance == null) {
            instance = new PostedDateParser();
        }
        return instance;
    }


    private PostedDateParser() {
        super(fieldsByName);
    }


    @Override
    protected final Object createItem() {
        return new DateInfo();
    }


    @Override
    protected final void parseField(JSONObject object, Enum fieldEnum, Object item) throws JSONException {
        PostedDateField field = (PostedDateField) fieldEnum;
        DateInfo di = (DateInfo) item;

        switch (field) {

            case DATE_POSTED:
                // getString throws when datePosted is missing; an empty string leaves di.date
                // unchanged, and any other text goes through AppUtils.parseDate.
                String date = object.getString(field.key);
                if (!TextUtils.isEmpty(date)) {
                    di.date = AppUtils.parseDate(date);
                }
                break;

            // dateInterval, whenPosted and timeSpan match constants so they are recognised, but
            // nothing is stored for them.
            case DATE_INTERVAL:
                break;
            case WHEN_POSTED:
                break;
            case TIME_SPAN:
                break;

            default:
                break;
        }
    }


    enum PostedDateField {
        DATE_INTERVAL("dateInterval"),
        WHEN_POSTED("whenPosted"),
        TIME_SPAN("timeSpan"),
        DATE_POSTED("datePosted")
        ;

        public final String key;

        PostedDateField(String key) {
            this.key = key;
            // Keys are registered lower-cased with Locale.US, so datePosted is held as dateposted.
            fieldsByName.put(key.toLowerCase(Locale.US), this);
        }
    }
}
