package ru.rallerel.gelios.gogpsme;

import android.util.Pair;

import java.util.Collections;
import java.util.List;

import ru.rallerel.gelios.gogpsme.api.ApiConfig;

/**
 * Configuration of this build. The server address (host:port) is the setting "server.address" (a
 * Java system property), by default the tracking server on this machine.
 */
public class Config extends BaseConfig implements ApiConfig {

    public static final ServerTypeEnum SERVER_TYPE = ServerTypeEnum.FIXED;

    private static final String SERVER = System.getProperty("server.address", "127.0.0.1:8080");

    /**
     * Server display name and address, as used in "https://%s/sdk/".
     */
    public static final List<Pair<String, String>> Servers =
            Collections.singletonList(new Pair<>("Tracking server", SERVER));

    /**
     * Base URL of the registration token / payment service (PaymentApiInterface).
     */
    public static final String PAYMENT_URL = "https://" + SERVER + "/payment/";

    // timeouts in seconds
    @Override
    public int getConnectTimeout() {
        return 15;
    }

    @Override
    public int getReadTimeout() {
        return 30;
    }

    @Override
    public int getWriteTimeout() {
        return 30;
    }

    @Override
    public int getLoaderConnectTimeout() {
        return 30;
    }

    @Override
    public int getLoaderReadTimeout() {
        return 120;
    }

    @Override
    public int getLoaderWriteTimeout() {
        return 120;
    }

    @Override
    public String getPushTokenAppName() {
        return "gogps";
    }
}
