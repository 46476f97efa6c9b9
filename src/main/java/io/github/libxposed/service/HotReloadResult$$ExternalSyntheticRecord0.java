/*
 * Builds a hash from a value array and a class, and a text form that pairs semicolon-separated
 * names with the values in order.
 */
package io.github.libxposed.service;

import java.util.Arrays;

public final /* synthetic */ class HotReloadResult$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hashRecord(Class cls, Object[] objArr) {
        return (Arrays.hashCode(objArr) * 31) + cls.hashCode();
    }

    public static /* synthetic */ String formatRecord(Object[] objArr, Class cls, String str) {
        // An empty name string yields no pairs. For example, values {1, "x"} with names "a;b" and
        // class Foo give "Foo[a=1, b=x]"; any values beyond the name count are ignored.
        String[] split = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
