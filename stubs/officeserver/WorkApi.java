package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the work logs, projects, tasks and scores area.
 * Seed data: {@code data/work.json} via {@code s.store().seed(...)}.
 */
public class WorkApi {

    static void register(OfficeServer s) {
    }
}
