package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the internal mail, address book and people/department pickers area.
 * Seed data: {@code data/mail.json} via {@code s.store().seed(...)}.
 */
public class MailApi {

    static void register(OfficeServer s) {
    }
}
