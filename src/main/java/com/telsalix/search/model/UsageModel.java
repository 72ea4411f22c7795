/*
 * Snapshot of this installation for usage reporting: product, build version, operating system,
 * hardware serial number, license description and licensed user count. Every value is fixed at
 * construction, and the id is always "usage".
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

public class UsageModel extends TenantModel implements IDataModel {
    public static final String TYPE = "usage";

    private final String product = SystemConfigurations.service().getProduct();
    private final String version = SystemConfigurations.getBuildVersion();
    private final String os = SystemUtils.OS_NAME;
    /**
     * Initialisers run after the super call on each construction, so every instance queries the
     * hardware through OSHI.
     */
    private final String uuid = getSerialNumber();
    private final String license;
    private final long users;

    public UsageModel(Tenant tenant) {
        super(tenant);
        LicenseStatus licenseStatus = new LicenseStatus(tenant);
        this.license = licenseStatus.getDescription();
        LicenseModel licenseModel = LicenseStatus.getLicenseModel();
        // getLicenseModel is a static call, so the user count does not depend on the tenant passed
        // in.
        this.users = licenseModel == null ? 0 : licenseModel.getUserCount();
    }

    @Override
    public String getId() {
        // Constant, so every usage record shares one id.
        return TYPE;
    }

    private String getSerialNumber() {
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
        String serialNumber = computerSystem.getSerialNumber();
        return serialNumber;
    }

}
