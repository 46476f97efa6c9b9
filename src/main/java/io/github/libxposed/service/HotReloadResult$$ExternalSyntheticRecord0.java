/*
 * Builds a hash from a value array and a class, and a text form that pairs semicolon-separated
 * names with the values in order.
 */
package io.github.libxposed.service;

import java.util.Arrays;

public final /* synthetic */ class HotReloadResult$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hashRecord(Class type, Object[] values) {
        return (Arrays.hashCode(values) * 31) + type.hashCode();
    }

    public static /* synthetic */ String formatRecord(Object[] values, Class type, String names) {
        // An empty name string yields no pairs. For example, values {1, "x"} with names "a;b" and
        // class Foo give "Foo[a=1, b=x]"; any values beyond the name count are ignored.
        String[] fields = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName());
        sb.append("[");
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != fields.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
