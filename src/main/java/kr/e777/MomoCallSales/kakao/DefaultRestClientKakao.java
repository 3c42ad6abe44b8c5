/*
 * Reads the REST key from resources once, at construction. Each getClient call then builds a fresh
 * OkHttp client, whose interceptor adds the Authorization header to every request. It also builds
 * a Retrofit instance that decodes JSON with Gson and delivers callbacks on the main looper. Any
 * Retrofit interface can be created this way against the same base URL.
 */
package kr.e777.MomoCallSales.kakao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import kr.e777.MomoCallSales.R;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the map service, each request carrying the app's REST API key.
 */
public class DefaultRestClientKakao {
    private static final String BASE_URL = "https://dapi.kakao.com/";

    private final String restApiKey;

    public DefaultRestClientKakao(Context context) {
        restApiKey = context.getString(R.string.kakao_rest_api_key);
    }

    public <T> T getClient(Class<T> service) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // newBuilder copies the outgoing request, and header replaces any existing
                // Authorization value rather than adding a second one.
                Request request = chain.request().newBuilder().header("Authorization", "KakaoAK " + restApiKey).build();
                return chain.proceed(request);
            }
        }).build();

        // Callbacks run on the main thread, as Retrofit does on a phone.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting to the main looper means enqueue callbacks may touch views
                        // directly.
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(service);
    }
}
