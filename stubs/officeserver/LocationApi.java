package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the location sign-in area.
 * Seed data: {@code data/location.json} via {@code s.store().seed(...)}.
 */
public class LocationApi {

    static void register(OfficeServer s) {
    }
}
