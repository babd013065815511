/*
 * Turns the records of one CSV file into new objects of a caller-given class by reflection.
 * importFile opens the file, lets bindColumns map each header position to a Column once, then for
 * every record creates an object through the no-arg constructor and lets each bound Column convert
 * and set its value. Failures at any step, from a missing constructor to an unreadable file or an
 * unparsable value, surface as ObjectImportException naming the file and, for values, the line and
 * column. No state is kept between calls; each call builds its own column table and string pool.
 */
package cz.alvovo.gtfs.io.csv;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180ParserBuilder;

import cz.alvovo.gtfs.io.imp.ObjectImportException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.AttributeConverter;

import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a CSV file (RFC 4180) with a header line (UTF-8, optional BOM) into objects. Each column
 * goes to the public field named like the header in camelCase (stop_lat to stopLat), converted by
 * the field's {@link CsvConvert} converter or else by the field's type. Columns without such a
 * field are skipped and an empty value leaves the field at its default.
 */
public class CsvImporter {

    private CsvImporter() {
    }

    /**
     * Returns one object per record of the file, in file order. The type needs a public no-arg
     * constructor.
     *
     * @throws ObjectImportException if the file can't be read or a value can't be converted
     */
    @NotNull
    public static <T> List<T> importFile(@NotNull Path file, @NotNull Class<T> type) throws ObjectImportException {
        Constructor<T> constructor;
        try {
            // Looked up before the file is opened, so a type without a public no-arg constructor
            // fails without reading anything.
            constructor = type.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new ObjectImportException(type.getName() + " has no public no-arg constructor.", e);
        }

        List<T> objects = new ArrayList<>();
        // BOMInputStream drops a leading UTF-8 byte order mark, which would otherwise stick to the
        // first header name and keep it from matching a field; try-with-resources closes the
        // reader and the file stream on every exit.
        try (CSVReader csvReader = new CSVReaderBuilder(new InputStreamReader(
                        BOMInputStream.builder().setInputStream(Files.newInputStream(file)).get(), StandardCharsets.UTF_8))
                .withCSVParser(new RFC4180ParserBuilder().build())
                .build()) {
            String[] header = csvReader.readNext();
            // An empty file has no header and yields an empty list rather than an error.
            if (header == null) {
                return objects;
            }
            Column[] columns = bindColumns(file, header, type);

            // Ids repeat on many rows (above all in stop_times.txt); equal values share one instance.
            Map<String, String> strings = new HashMap<>();
            // getLinesRead counts physical lines, so recordLine is the first line of the next
            // record: 2 for the first record after a one-line header, and a quoted value spanning
            // two lines moves the next number on by two.
            long recordLine = csvReader.getLinesRead() + 1;
            String[] record;
            for (; (record = csvReader.readNext()) != null; recordLine = csvReader.getLinesRead() + 1) {
                if (record.length == 1 && record[0].isEmpty()) {
                    continue; // blank line
                }
                T object = newInstance(constructor);
                // Rows shorter than the header leave the remaining fields at their defaults, and
                // values beyond the header are ignored; with 3 header columns, a 5-value row sets
                // only the first 3.
                int count = Math.min(record.length, columns.length);
                for (int i = 0; i < count; i++) {
                    Column column = columns[i];
                    String value = record[i];
                    // An empty value in an int column thus keeps 0, and in an Integer column keeps
                    // null.
                    if (column == null || value.isEmpty()) {
                        continue;
                    }
                    try {
                        Object converted = column.convert(value);
                        if (converted instanceof String) {
                            // computeIfAbsent returns the instance first stored for an equal
                            // string, so later equal values are replaced by it.
                            converted = strings.computeIfAbsent((String) converted, s -> s);
                        }
                        // field.set unboxes into primitive fields; a converter result of the wrong
                        // type makes it throw IllegalArgumentException, which is reported like a
                        // parse error.
                        column.field.set(object, converted);
                    } catch (RuntimeException | IllegalAccessException e) {
                        throw new ObjectImportException("Cannot convert value '" + value + "' in file '" + file
                                + "', line " + recordLine + ", column '" + column.name + "'.", e);
                    }
                }
                objects.add(object);
            }
        } catch (IOException e) {
            // ObjectImportExceptions thrown inside the block are not IOExceptions and pass through
            // unchanged.
            throw new ObjectImportException("Cannot read file '" + file + "'.", e);
        }
        return objects;
    }

    /**
     * Finds the field and converter of each header column; null where the type has no such field.
     */
    private static Column[] bindColumns(Path file, String[] header, Class<?> type) throws ObjectImportException {
        Column[] columns = new Column[header.length];
        for (int i = 0; i < header.length; i++) {
            // Trimming lets ' stop_id' still bind to stopId; getField sees only public fields,
            // inherited ones included.
            String name = header[i].trim();
            Field field;
            try {
                field = type.getField(toCamelCase(name));
            } catch (NoSuchFieldException e) {
                continue;
            }
            // Static and final fields are left unbound like unknown columns, so a per-object value
            // never goes into them.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            CsvConvert annotation = field.getAnnotation(CsvConvert.class);
            AttributeConverter<?, String> converter = null;
            // A converter of void.class counts as none; the type check then fails once at the
            // header instead of on every row.
            if (annotation != null && annotation.converter() != void.class) {
                converter = createConverter(file, annotation.converter(), name);
            } else if (!isSupported(field.getType())) {
                throw new ObjectImportException("No conversion to " + field.getType().getName() + " for column '"
                        + name + "' of file '" + file + "'.");
            }
            columns[i] = new Column(name, field, converter);
        }
        return columns;
    }

    @SuppressWarnings("unchecked")
    private static AttributeConverter<?, String> createConverter(Path file, Class<?> converterClass, String column)
            throws ObjectImportException {
        // getDeclaredConstructor also finds a non-public no-arg constructor, but calling it from
        // here can fail with IllegalAccessException, which lands in the catch below.
        if (!AttributeConverter.class.isAssignableFrom(converterClass)) {
            throw new ObjectImportException("Converter " + converterClass.getName() + " of column '" + column
                    + "' of file '" + file + "' is not an AttributeConverter.");
        }
        try {
            // Only AttributeConverter itself is checked, not its String column side; a converter
            // with another column type fails in convertToEntityAttribute with ClassCastException,
            // reported as a conversion error.
            return (AttributeConverter<?, String>) converterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ObjectImportException("Cannot instantiate converter " + converterClass.getName() + ".", e);
        }
    }

    private static <T> T newInstance(Constructor<T> constructor) throws ObjectImportException {
        try {
            // Exceptions thrown by the constructor itself arrive as InvocationTargetException, a
            // ReflectiveOperationException, so they are wrapped as well.
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ObjectImportException("Cannot instantiate " + constructor.getDeclaringClass().getName() + ".", e);
        }
    }

    /**
     * "stop_lat" gives "stopLat".
     */
    static String toCamelCase(String name) {
        StringBuilder result = new StringBuilder(name.length());
        boolean upper = false;
        // The whole name is lowercased first, so STOP_ID gives stopId; an underscore is never kept
        // and raises only the next letter, and leading ones raise nothing: _stop__id gives stopId.
        for (char c : name.toLowerCase().toCharArray()) {
            if (c == '_') {
                upper = result.length() > 0;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }

    private static boolean isSupported(Class<?> type) {
        // Kept in step with Column.convert, whose last branch parses a double for any type not
        // matched before it.
        return type == String.class
                || type == int.class || type == Integer.class
                || type == short.class || type == Short.class
                || type == double.class || type == Double.class;
    }

    /**
     * A header column bound to its field.
     */
    private static class Column {

        private final String name;
        private final Field field;
        private final AttributeConverter<?, String> converter;

        Column(String name, Field field, AttributeConverter<?, String> converter) {
            this.name = name;
            this.field = field;
            this.converter = converter;
        }

        /**
         * Throws a RuntimeException (such as NumberFormatException) for a value it can't convert.
         */
        Object convert(String value) {
            // A converter gets the raw value untrimmed, and String fields keep their spaces, while
            // the number parsers trim, so ' 12 ' gives 12.
            if (converter != null) {
                return converter.convertToEntityAttribute(value);
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                return value;
            }
            if (type == int.class || type == Integer.class) {
                return Integer.parseInt(value.trim());
            }
            if (type == short.class || type == Short.class) {
                return Short.parseShort(value.trim());
            }
            // Reached only for double and Double, as bindColumns rejects any other type that has
            // no converter.
            return Double.parseDouble(value.trim());
        }
    }
}
