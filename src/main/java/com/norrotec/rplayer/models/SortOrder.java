package com.norrotec.rplayer.models;

import com.norrotec.rplayer.R;

/**
 * Sort orders of an actor's credits. The sort sheet lists them in declaration order.
 */
public enum SortOrder {
    POPULARITY_DESC(R.string.popularity),
    RELEASE_DATE_DESC(R.string.newest_first),
    RELEASE_DATE_ASC(R.string.oldest_first),
    VOTE_AVERAGE_DESC(R.string.highest_rated);

    private final int stringResId;

    SortOrder(int stringResId) {
        this.stringResId = stringResId;
    }

    public int getStringResId() { return stringResId; }
}
