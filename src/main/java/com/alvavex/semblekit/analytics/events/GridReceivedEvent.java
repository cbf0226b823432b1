/*
 * Immutable analytics event carrying five identifiers as public final fields, set once in the
 * constructor. toString prints each field quoted, in constructor order, for logging; a null field
 * prints as userId='null', which looks the same as the literal text.
 */
package com.alvavex.semblekit.analytics.events;

public class GridReceivedEvent extends AnalyticsEvent {
    public final String editor;
    public final String userId;
    public final String gridId;
    public final String accountId;
    public final String appId;

    /**
     * No argument is checked, so any field may hold null.
     */
    public GridReceivedEvent(String editor, String userId, String gridId, String accountId, String appId) {
        this.editor = editor;
        this.userId = userId;
        this.gridId = gridId;
        this.accountId = accountId;
        this.appId = appId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GridReceivedEvent{");
        sb.append("editor='").append(editor).append('\'');
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", gridId='").append(gridId).append('\'');
        sb.append(", accountId='").append(accountId).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
