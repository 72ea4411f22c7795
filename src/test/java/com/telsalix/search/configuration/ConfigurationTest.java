/*
 * Tests how SystemConfigurations finds and migrates its configuration: a bare config file name is
 * taken from the working directory, a legacy config.properties sits beside service.properties, and
 * a legacy index filter file sits under ./etc. Each test first sets up or resets the process
 * configuration with TestSupport.config or _reset, so no test reads settings left over from an
 * earlier one.
 */
package com.telsalix.search.configuration;

import static com.telsalix.search.TestSupport.K;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.search.TestSupport;
import com.telsalix.search.exception.HSException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the configuration: the config path, a legacy config.properties and the legacy filter files. */
class ConfigurationTest {

    /**
     * The tenant id matches the service.tenant-id that TestSupport.config writes into
     * default.config.properties.
     */
    private final Tenant tenant = new Tenant("default");

    @Test
    void takesABareConfigFileNameInTheWorkingDirectory() {
        // The name has no directory part, and _reset drops the configuration already loaded, so
        // getInstance reads this property again.
        System.setProperty("com.telsalix.search.config", "service.properties");
        SystemConfigurations._reset();
        // Loading is expected to fail here. Its message must carry the name as
        // File.getAbsolutePath resolves it, which proves the bare name was taken against the
        // working directory.
        HSException e = assertThrows(HSException.class, SystemConfigurations::getInstance);
        assertTrue(e.getMessage().contains(new File("service.properties").getAbsolutePath()), e.getMessage());
    }

    @Test
    void migratesALegacyConfigWithoutTicketOrTimeout(@TempDir Path dir) throws Exception {
        Path cfg = TestSupport.config(dir, 9, "", "");
        // The legacy file sets core.p4user but no core.service.p4ticket and no timeout key.
        // Migration must still give the service user, and every key in the map must have a
        // non-null value.
        Files.writeString(cfg.resolve("config.properties"), K + "service.version=2021.3\n" + K + "core.p4port=rsh:p4d -r "
                + dir.resolve("p4") + " -i\n" + K + "core.p4user=bruno\n");
        TenantConfiguration config = SystemConfigurations.tenant(tenant);
        assertEquals("bruno", config.getServiceUser());
        assertFalse(config.getConfig().containsValue(null), config.getConfig().toString());
    }

    @Test
    void keepsTheLegacyIndexFilterFileInTheKey(@TempDir Path dir) throws Exception {
        TestSupport.config(dir, 9, "", "");
        // The file lives under the working directory, not under the temp directory, so the finally
        // block has to delete it or later tests would read it too.
        File legacy = new File("./etc/indexFilter.json");
        FileUtils.writeStringToFile(legacy, "{\"filters\":[{\"order\":0,\"type\":\"INCLUDE\",\"left\":\"//depot/main/...\"}]}",
                "UTF-8");
        try {
            String filter = SystemConfigurations.tenant(tenant).getIndexFilter().toString();
            assertTrue(filter.contains("//depot/main/..."), filter);
            // A second read must give the same text, so the filter stays stable after it is first
            // taken from the file.
            assertEquals(filter, SystemConfigurations.tenant(tenant).getIndexFilter().toString());
            SystemConfigurations._reset(); // a restart reads it from the Perforce key
            SystemConfigurations.tenant(tenant).loadKeys();
            assertEquals(filter, SystemConfigurations.tenant(tenant).getIndexFilter().toString());
        } finally {
            FileUtils.deleteQuietly(legacy);
        }
    }
}
