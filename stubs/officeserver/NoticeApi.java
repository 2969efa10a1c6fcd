package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the notices area.
 * Seed data: {@code data/notice.json} via {@code s.store().seed(...)}.
 */
public class NoticeApi {

    static void register(OfficeServer s) {
    }
}
