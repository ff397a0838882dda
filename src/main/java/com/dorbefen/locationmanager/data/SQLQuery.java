package com.dorbefen.locationmanager.data;

/**
 * Selects the log rows written up to the moment the query was created, oldest first.
 */
public class SQLQuery {
    private final long end;

    private SQLQuery(long end) {
        this.end = end;
    }

    /**
     * The cut-off is fixed at creation, so rows logged while reading or uploading are left out.
     */
    public static SQLQuery create() {
        return new SQLQuery(System.currentTimeMillis());
    }

    public String getSelection() {
        return "timestmp <= ?";
    }

    public String[] getSelectionArgs() {
        return new String[] {String.valueOf(end)};
    }

    public String getOrderBy() {
        // event_id orders rows that share the same millisecond.
        return "timestmp ASC, event_id ASC";
    }
}
