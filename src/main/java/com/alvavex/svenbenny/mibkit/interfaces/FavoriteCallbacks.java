/*
 * Callback contract for adding and removing favorites and for asking whether an issue or a
 * vertical is a favorite, both keyed by hash strings.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

public interface FavoriteCallbacks {
    int FAVORITE_ISSUE = 1;
    int FAVORITE_VERTICAL = 2;

    void onFavoriteAdded(String metadHash, String verticalHash, String title, int year,
                         int number, String cover, boolean issue, boolean vertical, String time);

    void onFavoriteRemoved(String metaHash, String verticalHash);

    boolean isIssueFavorite(String metadHash);

    boolean isVerticalFavorite(String metaHash, String verticalHash);
}
