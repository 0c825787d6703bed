// Stand-in for the QuickBlox SDK's QBRequestGetBuilder: the filters, sort and limit of a read
// request. The in-process store (LocalStore) applies them.
package com.quickblox.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class QBRequestGetBuilder {

    private final Map<String, Object> eqFilters = new LinkedHashMap<>();
    private int limit;
    private String sortDescField;

    public QBRequestGetBuilder() {
    }

    /** Only records whose field equals the value are answered. */
    public QBRequestGetBuilder eq(String field, Object value) {
        eqFilters.put(field, value);
        return this;
    }

    /** At most this many records are answered (0 or less: no limit). */
    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Records are answered sorted by this field, largest first. */
    public QBRequestGetBuilder sortDesc(String field) {
        // Only messages sorted by date_sent honour this here; QuickBlox servers sort other reads
        // too.
        this.sortDescField = field;
        return this;
    }

    public Map<String, Object> getEqFilters() {
        return eqFilters;
    }

    public int getLimit() {
        return limit;
    }

    public String getSortDescField() {
        return sortDescField;
    }
}
