// Stand-in for the app server's persistence layer: one row of a table, values by column name.
package com.adventnet.persistence;

import java.util.List;

public class Row {
    private final List<String> columns;
    private final List<Object> values;

    public Row(List<String> columns, List<Object> values) {
        this.columns = columns;
        this.values = values;
    }

    /**
     * The value of the column, or null when the row has no such column.
     */
    public Object get(String column) {
        final int index = columns.indexOf(column);
        return index < 0 ? null : values.get(index);
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object> getValues() {
        return values;
    }
}
