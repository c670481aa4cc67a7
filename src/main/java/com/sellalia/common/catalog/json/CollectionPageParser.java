/*
 * Parses a paged collection response into a ContentPage. A lazily created singleton hands its
 * key-to-enum map to the JsonParser base, createItem supplies the empty page, and parseField fills
 * that page for each CollectionPageField it is given. The map is filled as a side effect of
 * CollectionPageField's constructors, which the static block triggers. Items under
 * contentCollection are handed to the MediaItemParser singleton.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.ContentPage;
import com.sellalia.common.catalog.content.ImageContent;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionPageParser extends JsonParser {

    private static CollectionPageParser instance;
    private static final HashMap<String, CollectionPageField> fieldsByName = new HashMap<>();

    // Forces the enum to register its keys once the map exists.
    static {
        CollectionPageField.values();
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CollectionPageParser getInstance() {
        if (instance == null) {
            instance = new CollectionPageParser();
        }
        return instance;
    }


    private CollectionPageParser() {
        super(fieldsByName);
    }


    @Override
    protected final Object createItem() {
        return new ContentPage();
    }


    @Override
    protected final void parseField(JSONObject object, Enum fieldEnum, Object item) throws JSONException {
        CollectionPageField field = (CollectionPageField) fieldEnum;
        ContentPage page = (ContentPage) item;

        switch (field) {

            case TOTAL_COUNT:
                // getInt throws JSONException when the key is missing or cannot be read as a
                // number; PAGE_COUNT below behaves the same way.
                page.total = object.getInt(field.key);
                break;

            case PAGE_COUNT:
                page.pageCount = object.getInt(field.key);
                break;

            case CONTENT_COLLECTION:
                // getJSONArray throws JSONException when contentCollection is missing or is not an
                // array.
                JSONArray array = object.getJSONArray(field.key);
                if (array != null) {
                    // page.items is built by parseArray from the array, with ImageContent as the
                    // element class and the MediaItemParser singleton reading each element.
                    page.items = parseArray(ImageContent.class, array,
                            MediaItemParser.getInstance());
                }
                break;

            default:
                break;
        }
    }


    enum CollectionPageField {
        TOTAL_COUNT("totalCount"),
        PAGE_COUNT("pageCount"),
        CONTENT_COLLECTION("contentCollection"),
        ;

        public final String key;

        CollectionPageField(String key) {
            this.key = key;
            // Keys are stored lower-cased with Locale.US, so totalCount is held as totalcount
            // whatever the device's default locale is.
            fieldsByName.put(key.toLowerCase(Locale.US), this);
        }
    }
}
