package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the schedule area.
 * Seed data: {@code data/schedule.json} via {@code s.store().seed(...)}.
 */
public class ScheduleApi {

    static void register(OfficeServer s) {
    }
}
