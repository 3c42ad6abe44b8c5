/*
 * In onCreate, sets up fields that every screen subclass uses after calling super.onCreate: itself
 * as the context, the shared preferences helper and the map-service client builder.
 */
package kr.e777.MomoCallSales.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import kr.e777.MomoCallSales.kakao.DefaultRestClientKakao;
import kr.e777.MomoCallSales.kakao.RetrofitServiceKakao;
import kr.e777.MomoCallSales.util.MomoCallSalesSharedPrefHelper;

/**
 * Base of the app's screens: the context, the preferences and the map-search client they share.
 */
public class BaseActivity extends Activity {
    protected Context mCtx;
    protected MomoCallSalesSharedPrefHelper pref;
    protected DefaultRestClientKakao defaultRestClientKakao;
    /**
     * Never assigned here, so a subclass must set it, for example from
     * defaultRestClientKakao.getClient, before using it.
     */
    protected RetrofitServiceKakao retrofitServiceKakao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        pref = MomoCallSalesSharedPrefHelper.getInstance(this);
        defaultRestClientKakao = new DefaultRestClientKakao(this);
    }
}
