/*
 * JPA converter between LocalDate and the eight-digit yyyyMMdd text, so a value written by one
 * method parses back unchanged by the other.
 */
package cz.alvovo.gtfs.structures;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.persistence.AttributeConverter;

public class GtfsDateConverter implements AttributeConverter<LocalDate, String> {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public String convertToDatabaseColumn(LocalDate attribute) {
        return attribute.format(DATE_FORMAT);
    }

    @Override
    public LocalDate convertToEntityAttribute(String dbData) {
        // Text that does not match the pattern exactly throws a DateTimeParseException.
        return LocalDate.parse(dbData, DATE_FORMAT);
    }
}
