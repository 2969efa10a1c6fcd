package officeserver;

/**
 * Office-server stand-in (see {@link OfficeServer}): the documents (file case), net disk and file downloads area.
 * Seed data: {@code data/file.json} via {@code s.store().seed(...)}.
 */
public class FileApi {

    static void register(OfficeServer s) {
    }
}
