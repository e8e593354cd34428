package ru.rallerel.gelios.gogpsme.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.rallerel.gelios.gogpsme.Config;

/**
 * Holds the Retrofit services of the tracking server. init may be called again (app start, login,
 * registration); getApi and getReportApi then return the services of the latest init. Until the
 * first init they point at the configured server, so getApi, getReportApi and getGson are usable
 * at any time.
 */
public class ApiModule {

    private static ApiModule instance;

    /**
     * Also used by every request DTO's toString, so it must not be expose-only.
     */
    private final Gson gson = new GsonBuilder().create();

    private ApiInterface api;
    private ReportApiInterface reportApi;

    public static synchronized ApiModule getInstance() {
        if (instance == null) {
            instance = new ApiModule();
        }
        return instance;
    }

    private ApiModule() {
        init(String.format("https://%s/sdk/", Config.Servers.get(0).second), new Config());
    }

    /**
     * baseUrl must end with '/', e.g. "https://host:port/sdk/". Timeouts are in seconds; the
     * report (file) service uses the loader timeouts.
     */
    public void init(String baseUrl, ApiConfig config) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        OkHttpClient loaderClient = client.newBuilder()
                .connectTimeout(config.getLoaderConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getLoaderReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getLoaderWriteTimeout(), TimeUnit.SECONDS)
                .build();
        api = retrofit.create(ApiInterface.class);
        reportApi = retrofit.newBuilder().client(loaderClient).build().create(ReportApiInterface.class);
    }

    public ApiInterface getApi() {
        return api;
    }

    public ReportApiInterface getReportApi() {
        return reportApi;
    }

    public Gson getGson() {
        return gson;
    }
}
