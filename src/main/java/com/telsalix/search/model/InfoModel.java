/*
 * Gathers a one-time snapshot of build, runtime, library, host and index details into one
 * string-keyed map for a tenant. All the work happens in the constructor, so each new instance
 * rescans. installScan records build and p4java versions, the JDK and its boot modules, Tika media
 * and parser types, and Tesseract status. systemScan then adds operating system, hardware and
 * processor readings from OSHI, and elasticIndex adds the parsed index template mappings. getId
 * always returns the fixed "info" type.
 */
package com.telsalix.search.model;

import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.indices.IndexTemplateSummary;

import com.telsalix.p4java.Metadata;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.elastic.IndexHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class InfoModel extends TenantModel implements IDataModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(InfoModel.class);
    public static final String TYPE = "info";
    /**
     * Keys are dotted "group.name" strings. Values are mixed: counts from installScan are Integer,
     * systemScan numbers are stored as String, and type and module listings are lists of strings.
     */
    private Map<String, Object> info;

    public InfoModel(Tenant tenant) {
        super(tenant);
        info = new HashMap<>();

        // elasticIndex runs last and catches every exception, so a mapping failure only leaves out
        // "elastic.mainIndex" and the instance is still built.
        installScan();
        systemScan();

        elasticIndex(tenant);
    }

    private void installScan() {
        info.put("p4search.buildVersion", SystemConfigurations.getBuildVersion());
        info.put("p4search.p4java", Metadata.getP4JVersionString());
        info.put("p4search.jdk", System.getProperty("java.version"));

        // Only modules in the boot layer are listed, not those in any child layers.
        List<String> jdkModules = ModuleLayer.boot().modules().stream().map(Module::getName).toList();
        info.put("p4search.jdkModuleCount", jdkModules.size());
        info.put("p4search.jdkModules", jdkModules);

        TikaConfig config = TikaConfig.getDefaultConfig();
        info.put("tika.version", new Tika(config).toString());

        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        info.put("tika.mediaTypeCount", registry.getTypes().size());
        info.put("tika.mediaTypes", registry.getTypes().stream().map(MediaType::toString).collect(Collectors.toList()));

        // The cast requires the default Tika configuration's top-level parser to be a
        // CompositeParser; any other parser type throws ClassCastException here.
        CompositeParser parser = (CompositeParser) config.getParser();
        // The supported types are queried with an empty ParseContext.
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        info.put("tika.parserCount", parsers.size());
        info.put("tika.parserTypes", parsers.stream().map(MediaType::toString).collect(Collectors.toList()));

        info.put("tika.tesseractStatus", new TesseractStatus(getTenant()).getStatus());
    }

    private void systemScan() {
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
        HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
        CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();
        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();

        info.put("os.family", operatingSystem.getFamily());
        info.put("os.vendor", operatingSystem.getManufacturer());
        // Here numbers go through String.valueOf, unlike the Integer counts stored in installScan.
        info.put("os.threadCount", String.valueOf(operatingSystem.getThreadCount()));
        info.put("os.systemUptime", String.valueOf(operatingSystem.getSystemUptime()));

        info.put("system.serialNumber", computerSystem.getSerialNumber());
        info.put("system.hardwareUUID", computerSystem.getHardwareUUID());

        info.put("processor.identifier", centralProcessor.getProcessorIdentifier().getIdentifier());
        info.put("processor.logicalProcessorCount", String.valueOf(centralProcessor.getLogicalProcessorCount()));
        // With one element requested, the load average is stored as text such as "[1.25]".
        info.put("processor.systemLoadAverage", Arrays.toString(centralProcessor.getSystemLoadAverage(1)));
        // The current frequency is an array of readings, stored as its bracketed text form.
        info.put("processor.currentFreq", Arrays.toString(centralProcessor.getCurrentFreq()));
    }

    private void elasticIndex(Tenant tenant)  {
        try {
            IndexTemplateSummary template = IndexHelper.getTemplateSummary(tenant);
            TypeMapping allMappings = template.mappings();
            // Stores whatever IndexHelper.scanTree derives from the template's type mapping.
            info.put("elastic.mainIndex", IndexHelper.scanTree(allMappings));
        } catch (Exception e) {
            // The failure is only logged; the constructor still completes.
            LOGGER.error("Unable to read index mappings: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getId() {
        return TYPE;
    }
}
