package com.telsalix.search;

import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.controller.ApiSearchController;
import com.telsalix.search.controller.CapabilityController;
import com.telsalix.search.controller.ConfigController;
import com.telsalix.search.controller.DslSearchController;
import com.telsalix.search.controller.InstallController;
import com.telsalix.search.controller.LegacySearchController;
import com.telsalix.search.controller.LoggingController;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.controller.ObliterateController;
import com.telsalix.search.controller.PropertiesController;
import com.telsalix.search.controller.RawSearchController;
import com.telsalix.search.controller.ReactController;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.controller.StatisticsController;
import com.telsalix.search.controller.StatusController;
import com.telsalix.search.controller.SwarmController;
import com.telsalix.search.controller.TrustStoreController;
import com.telsalix.search.controller.UpdateController;
import com.telsalix.search.controller.ViewController;
import com.telsalix.search.controller.ZBrushController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All the HTTP and websocket endpoints: the routes of every controller.
 * <p>
 * Running it also starts the controllers' schedulers (login session purge, render and ZBrush
 * worker purge) and initialises the trust store (TrustStoreController's CertManager).
 */
public class JavalinEndpoints {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavalinEndpoints.class);

    /**
     * Registers the routes of every controller; used as the Javalin ApiBuilder endpoint group.
     */
    public static void routes() {
        LOGGER.info("Loading the routes...");
        ApiIndexController.routes();
        ApiSearchController.routes();
        CapabilityController.routes();
        ConfigController.routes();
        DslSearchController.routes();
        InstallController.routes();
        LegacySearchController.routes();
        LoggingController.routes();
        LoginController.routes();
        ObliterateController.routes();
        PropertiesController.routes();
        RawSearchController.routes();
        ReactController.routes();
        RenderController.routes();
        StatisticsController.routes();
        StatusController.routes();
        SwarmController.routes();
        TrustStoreController.routes();
        UpdateController.routes();
        ViewController.routes();
        ZBrushController.routes();
    }
}
