package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the main screen and user screens (modules, approvals badge, person info, password, avatar, upgrade) area.
 * Seed data: {@code data/main.json} via {@code s.store().seed(...)}.
 */
public class MainApi {

    static void register(OfficeServer s) {
    }
}
