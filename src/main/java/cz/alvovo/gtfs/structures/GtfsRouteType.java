package cz.alvovo.gtfs.structures;

/**
 * Ids follow the GTFS route_type codes. 8 to 10 have no constant.
 */
public enum GtfsRouteType {
    TRAM            (0),    // lehké metro (tram)
    SUBWAY          (1),    // zemní metro (underground)
    RAIL            (2),    // vlak (train)
    BUS             (3),    // bus
    FERRY           (4),    // loď
    CABLE_TRAM      (5),    // tramvaj tažená lanem (cable car), např. historické centrum tramvaje
    AERIAL_LIFT     (6),    // kabinková lanovka (gondola)
    FUNICULAR       (7),    // lanová dráha (funicular) - taha jednu kabinu nahoru a zaroven pusti druhou dolu
    TROLLEYBUS      (11),   // trolejbus
    MONORAIL        (12);   // monorail

    private short id;

    GtfsRouteType(int id) {
        // Stored as short. Extended codes such as 800 still fit.
        this.id = (short)id;
    }

    public short getId() {
        return id;
    }

    /**
     * Linear scan over the constants. Any id not listed and not 800 throws.
     */
    public static GtfsRouteType valueOf(short id) {
        for (GtfsRouteType value : values()) {
            if (value.getId() == id) return value;
        }

        if (id == 800) return BUS; // extended route type 800 is treated as bus

        throw new RuntimeException("Value for id '" + id + "' doesn't exist.");
    }
}
