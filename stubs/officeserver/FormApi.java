package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the configurable module forms (visual) area.
 * Seed data: {@code data/form.json} via {@code s.store().seed(...)}.
 */
public class FormApi {

    static void register(OfficeServer s) {
    }
}
