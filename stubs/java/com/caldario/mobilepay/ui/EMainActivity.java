package com.caldario.mobilepay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.mobilepay.bean.PayDetail;
import com.caldario.mobilepay.util.PayUtil;

/**
 * Stand-in for the maker's unserved payment library (com.caldario.mobilepay): only the members
 * this app calls, plus one switch for tests.
 * A billing stand-in: it shows the order from the PAY_DETAIL extra with a pay button and a
 * cancel button. No payment can be made here, so paying always ends unpaid: RESULT_OK with
 * pay_result 1 (0 would mean paid). Only a test's own call to {@link #setPaidForTest} makes the
 * next payment end paid. Cancel or back ends with RESULT_CANCELED.
 */
public class EMainActivity extends Activity {

    private static boolean paidForTest;

    /**
     * For tests only: whether the next payment ends paid (pay_result 0). Used once, then reset.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayDetail detail = (PayDetail) getIntent().getSerializableExtra("PAY_DETAIL");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("支付");
        title.setTextSize(20);
        root.addView(title);
        TextView goods = new TextView(this);
        if (detail != null) {
            goods.setText(detail.getName() + "  x" + detail.getNumber() + "\n￥"
                    + PayUtil.radixPoint(detail.getPrice(), 2));
        }
        root.addView(goods);
        Button pay = new Button(this);
        pay.setText("确认支付");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("pay_result", paidForTest ? 0 : 1);
                paidForTest = false;
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(pay);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }
}
