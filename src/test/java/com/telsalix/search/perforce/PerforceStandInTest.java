/*
 * Builds a small Perforce server folder in a temporary directory once, points the service
 * configuration at it through a system property, and runs the project's Perforce helpers against
 * it over an rsh port. The folder holds three changes to //depot/a.txt (add, edit, delete) and one
 * secret file, two users with tickets, and a protections table that excludes bob from
 * //depot/secret/.... A second tenant points at a folder that is never created, to check the
 * unreachable case. Most tests only read this shared fixture. The exception is the attribute that
 * fstatPrintAttributesAndMissingFiles sets on revision 2 of a.txt. setUp has to finish first,
 * because every tenant lookup depends on the configuration files it writes.
 */
package com.telsalix.search.perforce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSForbidden;
import com.telsalix.search.exception.HSObliterateException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.model.PermissionModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionFactory;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.ListChangesHelper;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P4Search's Perforce code against the Perforce stand-in over a small data folder. */
class PerforceStandInTest {

    @TempDir
    static Path dir;
    /**
     * The name must equal the tenant-id in cfg/t.config.properties for the connection lookups to
     * find that file.
     */
    private static final Tenant TENANT = new Tenant("p4test");
    /**
     * Matches cfg/none.config.properties, whose server root "none" is never written.
     */
    private static final Tenant UNREACHABLE = new Tenant("p4none");

    /**
     * Creates the parent folders first, so nested paths such as
     * data/changes/1/files/depot/secret/s.txt can be written in one call.
     */
    private static void write(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * The day of the month is built as "0" followed by n, so only n from 1 to 9 gives a two-digit
     * day. For example, n = 3 gives day 03.
     */
    private static void change(int n, String user, String files) throws Exception {
        // Each line of files starts with a tab and holds the depot path, the action and the file
        // type, separated by tabs.
        write("data/changes/" + n + "/change.txt", "User:\t" + user + "\nClient:\tws\nDate:\t2024/05/0" + n
                + " 10:00:00\nDescription:\n\tchange " + n + "\nFiles:\n" + files);
    }

    @BeforeAll
    static void setUp() throws Exception {
        write("data/server.properties", "serverVersion=20241\nclientApiLevel=96\n");
        write("data/users.txt", "admin\ta@x\tAdmin\tpw\nbob\tb@x\tBob\tpw\n");
        // The last line takes //depot/secret/... away from bob, so his read map covers a.txt but
        // not s.txt. protectionsExcludeAndLicenceIsUnlicensed depends on this.
        write("data/protect.txt", "super user admin * //...\nwrite user bob * //depot/...\n"
                + "list user bob * -//depot/secret/...\n");
        // T-ADMIN matches the service ticket in the tenant config. T-BOB is set on bob's own
        // connection in the protections test.
        write("data/tickets.txt", "admin\tT-ADMIN\nbob\tT-BOB\n");
        // File contents are stored under files/, at the depot path without its leading //.
        change(1, "admin", "\t//depot/a.txt\tadd\ttext\n\t//depot/secret/s.txt\tadd\ttext\n");
        write("data/changes/1/files/depot/a.txt", "first");
        write("data/changes/1/files/depot/secret/s.txt", "secret");
        change(2, "bob", "\t//depot/a.txt\tedit\ttext\n");
        // "second revision" is 15 bytes, which is the size asserted for revision 2. "revision"
        // starts at byte 7.
        write("data/changes/2/files/depot/a.txt", "second revision");
        // Deleting a.txt in change 3 makes revision 2 no longer the head, which is why isHead is
        // expected to be false.
        change(3, "admin", "\t//depot/a.txt\tdelete\ttext\n");
        // The service file stays empty. The tenant files are written beside it in cfg.
        write("cfg/service.properties", "");
        write("cfg/t.config.properties", "com.telsalix.p4search.service.tenant-id=p4test\n"
                + "com.telsalix.p4search.core.p4port=rsh:p4d -r " + dir.resolve("data") + " -i\n"
                + "com.telsalix.p4search.core.service.p4user=admin\n"
                + "com.telsalix.p4search.core.service.p4ticket=T-ADMIN\n");
        // This tenant has no user or ticket, and its root folder does not exist.
        write("cfg/none.config.properties", "com.telsalix.p4search.service.tenant-id=p4none\n"
                + "com.telsalix.p4search.core.p4port=rsh:p4d -r " + dir.resolve("none") + " -i\n");
        // The property is set before _reset is called, because configuration read afterwards must
        // come from this cfg folder.
        System.setProperty("com.telsalix.search.config", dir.resolve("cfg/service.properties").toString());
        SystemConfigurations._reset();
    }

    @Test
    void readsChangesAndDescribes() throws Exception {
        // Changes come back newest first, so the order is 3, 2, 1.
        assertEquals(List.of(3, 2, 1), ListChangesHelper.getChanges(TENANT, null));
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(TENANT)) {
            // Change 1 touches both //depot/a.txt and //depot/secret/s.txt. The expected depot
            // file is therefore the common path //depot/....
            assertEquals("//depot/...", new PerforceIndexer(TENANT, p4, 1).getChangeModel().getDepotFile());
            assertEquals("bob", new PerforceIndexer(TENANT, p4, 2).getChangeModel().getUser());
        }
    }

    @Test
    void fstatPrintAttributesAndMissingFiles() throws Exception {
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(TENANT)) {
            IExtendedFileSpec fstat = P4JavaHelper.getFstat(p4, "//depot/a.txt", 2);
            // 15 is the byte length of "second revision".
            assertEquals(15, fstat.getFileSize());
            assertFalse(P4JavaHelper.isHead(p4, fstat));
            // "second " takes bytes 0 to 6, so offset 7 and length 8 return exactly "revision".
            assertArrayEquals("revision".getBytes(), P4JavaHelper.printFileStream(p4, fstat, 7, 8).readAllBytes());
            P4JavaHelper.setTextAttributes(p4, fstat, Map.of("blur", "LKO2"));
            assertEquals("LKO2", new String(P4JavaHelper.printAttribute(p4, fstat, "blur"), StandardCharsets.UTF_8));
            // The attribute set two lines above is the only one on this revision, so the count is
            // 1.
            assertEquals(1, P4JavaHelper.fetchAllAttributes(p4, fstat).size());
            HSRequestException missing = assertThrows(HSRequestException.class,
                    () -> P4JavaHelper.getFstat(p4, "//depot/none.txt", 1));
            assertTrue(missing.getLocalizedMessage().contains("no such file(s)"));
            // Revision 1 of a.txt is the base against which findAssetChild resolves the relative
            // path "/gone.txt". That path was never submitted, so the call throws
            // HSObliterateException.
            IFileSpec base = p4.getDepotFiles(FileSpecBuilder.makeFileSpecList("//depot/a.txt#1"), null).get(0);
            assertThrows(HSObliterateException.class, () -> P4JavaHelper.findAssetChild(p4, base, "/gone.txt"));
            // a size over 2 GB, or unknown (negative): the header is the first 1024 bytes at most
            ExtendedFileSpec large = (ExtendedFileSpec) P4JavaHelper.getFstat(p4, "//depot/a.txt", 2);
            // 3,000,000,000 is larger than Integer.MAX_VALUE, and -1 stands for an unknown size.
            // In both cases the real file is only 15 bytes, under the 1024-byte cap, so the whole
            // text comes back.
            for (long size : new long[]{3_000_000_000L, -1}) {
                // Only the size is replaced. The existing digest is passed back unchanged.
                large.setSizeDigest(size, large.getDigest());
                ByteBuffer header = P4JavaHelper.readContentHeaderStream(p4, large);
                // position() marks how many bytes were read into the buffer, so only that part is
                // decoded.
                assertEquals("second revision", new String(header.array(), 0, header.position(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void protectionsExcludeAndLicenceIsUnlicensed() throws Exception {
        // The admin index connection reads bob's protections. bob's own connection has no ticket
        // until setAuthTicket is called below.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection(TENANT);
             CloseableConnection bob = ConnectionFactory.getLocalConnection(TENANT)) {
            GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
            opts.setUserName("bob");
            MapTable table = MapTableBuilder.buildMapTable(p4.getProtectionEntries(null, opts),
                    MapTableBuilder.Permission.READ);
            // Called before the checks so that the exclusion line takes //depot/secret/... out of
            // the //depot/... mapping.
            table.disambiguate();
            assertNotNull(table.check(MapTableT.LHS, "//depot/a.txt"));
            assertNull(table.check(MapTableT.LHS, "//depot/secret/s.txt"));
            // Each path in the list is followed by a comma, including the last, and the whole list
            // is wrapped in quotes.
            assertEquals("\"//depot/...,-//depot/secret/...,\"", new PermissionModel(table).toStringList());
            bob.setAuthTicket("bob", "T-BOB");
            // As bob, the excluded secret file is refused with HSForbidden rather than returning
            // an attribute.
            assertThrows(HSForbidden.class,
                    () -> P4JavaHelper.printAttribute(bob, new FileSpec("//depot/secret/s.txt#1"), "blur"));
        }
        // Nothing in the data folder licenses the server, so the status is expected to be a
        // warning that limits indexing to the basic index.
        LicenseStatus licence = new LicenseStatus(TENANT);
        assertEquals(ServiceStatus.STATUS.WARNING, licence.getStatus());
        assertEquals("Unlicensed server: basic index only", licence.getDescription());
    }

    @Test
    void unreachableServerGivesNoConnection() throws Exception {
        // The server root does not exist, and the factory is expected to return null rather than
        // throw.
        assertNull(ConnectionFactory.getLocalConnection(UNREACHABLE));
    }
}
