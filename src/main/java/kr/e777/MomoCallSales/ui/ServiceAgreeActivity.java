/*
 * Shows the agreement with two buttons. Both paths finish this screen, so it never stays on the
 * back stack.
 */
package kr.e777.MomoCallSales.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kr.e777.MomoCallSales.R;

/**
 * 서비스 이용약관 동의 화면: agreeing stores the agreement and opens the main screen, declining
 * closes the app.
 */
public class ServiceAgreeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_agree);

        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_disagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                pref.setAuthority(false);
                // The preference is written before MainActivity starts. Starting it before finish
                // leaves the task with a screen.
                startActivity(new Intent(mCtx, MainActivity.class));
                finish();
                break;
            case R.id.btn_disagree:
                finish();
                break;
        }
    }
}
