/*
 * Stand-in for the platform's SQL builder: SQL text with its parameters, bound in order.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public void append(String text) {
        sql.append(text);
    }

    /**
     * Appends "field IN (?, ?, ...)" with one parameter a value.
     */
    public void appendIn(String field, Object[] values) {
        sql.append(field).append(" IN (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(")");
        Collections.addAll(params, values);
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
