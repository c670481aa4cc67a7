/*
 * Turns a comments JSON response into a flat list of Comment records. parseComments walks the
 * top-level "comments" array, and appendComments adds each comment and then recurses into its
 * "childComments". Each thread therefore comes out depth-first, with every comment followed by its
 * replies. Replies that have no parent id are given the enclosing comment's id before they are
 * read.
 */
package com.sellalia.common.catalog.content;

import android.text.Html;
import android.text.TextUtils;

import com.sellalia.common.catalog.util.CatalogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String text;
    public int parentId;
    public Date createdAt;
    public String avatarUrl;
    public String authorName;
    public int contentId;
    public int commentId;

    public Comment () {}

    private Comment(String text, int parentId, Date createdAt, String avatarUrl, String authorName, int contentId, int commentId) {
        this.text = text;
        this.parentId = parentId;
        this.createdAt = createdAt;
        this.avatarUrl = avatarUrl;
        this.authorName = authorName;
        this.contentId = contentId;
        this.commentId = commentId;
    }

    /**
     * Returns null, not an empty list, when json is null, has no "comments" array, or the array is
     * empty.
     */
    public static List<Comment> parseComments(JSONObject json) throws JSONException {
        if (json == null)
            return null;

        JSONArray comments = json.optJSONArray("comments");
        if (comments == null)
            return null;

        final int n = comments.length();
        if(n <= 0)
            return null;
        ArrayList<Comment> result = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            JSONObject object = comments.optJSONObject(i);
            List<Comment> parsedTree = appendComments(object, new ArrayList<Comment>());
            result.addAll(parsedTree);
        }
        return result;
    }

    /**
     * Appends comment and its descendants to parsed in pre-order and returns that same list; a
     * null comment adds nothing and returns null.
     */
    private static List<Comment> appendComments(JSONObject comment, List<Comment> parsed) {
        if (comment == null)
            return null;
        if(parsed == null)
            parsed = new ArrayList<>();

        String text = comment.optString("body");
        // Html.fromHtml reduces the body to plain text, which is then trimmed; an empty body skips
        // the conversion.
        if(!TextUtils.isEmpty(text))
            text = Html.fromHtml(text).toString().trim();
        Date createdAt = CatalogUtils.parseDate(comment.optString("createdAt"));

        String avatarUrl = comment.optString("avatarUrl");
        if(!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http"))
            avatarUrl = "http://"+avatarUrl;

        String authorName = comment.optString("authorName");
        int parentId = comment.optInt("parentCommentId");
        int commentId = comment.optInt("commentId");
        int contentId = comment.optInt("contentId");

        parsed.add(new Comment(text, parentId, createdAt, avatarUrl, authorName, contentId, commentId));

        JSONArray children = comment.optJSONArray("childComments");
        if(children != null) {
            final int n = children.length();
            if(n > 0) {
                for (int i = 0; i < n; i++) {
                    final JSONObject e = children.optJSONObject(i);
                    // Only replies are filtered: null entries and replies with an empty body are
                    // skipped together with their whole subtree, while a top-level comment is kept
                    // even when it has no body.
                    if(e == null || CatalogUtils.isEmptyOrNull(e.optString("body")))
                        continue;
                    if(e.optInt("parentCommentId") == 0 && commentId > 0) {
                        // children without a parent id belong to this comment
                        try {
                            // Writing into the child JSON before the recursive call lets the
                            // child's parentId read commentId; this changes the caller's JSON
                            // object.
                            e.put("parentCommentId", commentId);
                        } catch (JSONException ignored) {
                        }
                    }
                    appendComments(e, parsed);
                }
            }
        }

        return parsed;
    }
}
