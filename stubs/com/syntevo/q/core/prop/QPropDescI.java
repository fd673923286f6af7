// Stand-in for the maker's settings library, which is not published: only the members this
// project uses.
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Describes an int setting read from a system property: key, else the alternate keys, else def,
 * capped at max.
 */
@Target(ElementType.TYPE_USE)
public @interface QPropDescI {
    String key();

    int def();

    int max() default Integer.MAX_VALUE;

    String desc();

    String[] alternates() default {};
}
