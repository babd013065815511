/*
 * JPA converter between a time held as Integer seconds and HH:mm:ss text, handing both directions
 * to TimeHelper.
 */
package cz.alvovo.gtfs.structures;

import cz.alvovo.raptor.tools.TimeHelper;

import javax.persistence.AttributeConverter;

public class GtfsTimeConverter implements AttributeConverter<Integer, String> {

    @Override
    public String convertToDatabaseColumn(Integer attribute) {
        return TimeHelper.formatTime(attribute, "HH:mm:ss");
    }

    @Override
    public Integer convertToEntityAttribute(String dbData) {
        return TimeHelper.getTimeInSeconds(dbData);
    }
}
