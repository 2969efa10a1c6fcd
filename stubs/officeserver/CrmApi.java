package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the CRM (customers, contacts, actions) area.
 * Seed data: {@code data/crm.json} via {@code s.store().seed(...)}.
 */
public class CrmApi {

    static void register(OfficeServer s) {
    }
}
