/*
 * Builds the uri from the lowercased type name, so type "Video" with id 42 gives "video/id-42".
 */
package com.sellalia.common.network.content;

import android.text.TextUtils;

public final class SlugContent extends ContentBase {
    public SlugContent(Content.ContentType2 type, int id, String title) {
        super(id, type != null && !TextUtils.isEmpty(type.name) ? type.name.toLowerCase() + "/id-" + id : "", title);
    }
}
