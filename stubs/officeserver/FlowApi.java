package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the workflows area.
 * Seed data: {@code data/flow.json} via {@code s.store().seed(...)}.
 */
public class FlowApi {

    static void register(OfficeServer s) {
    }
}
