/*
 * Runtime-visible marker for methods, fields or types that names a converter class for CSV values,
 * with void.class as the default when none is given.
 */
package cz.alvovo.gtfs.io.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CsvConvert {

    Class<?> converter() default void.class;
}
