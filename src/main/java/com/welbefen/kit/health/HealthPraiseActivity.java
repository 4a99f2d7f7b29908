/*
 * Shows the praise entries for one date in a list, or an empty-state view when there are none.
 * start() launches the screen with an optional date extra. onCreate reads that date, binds the
 * header and list views, then asks HealthApi.getPraiseMe for the entries. The callback switches
 * between the empty view and a ListView backed by PraiseAdapter. readDateFromIntent must run
 * before loadPraiseList, because loadPraiseList reads praiseDate.
 */
package com.welbefen.kit.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.DateUtils2;
import com.welbefen.kit.HealthApi;
import com.welbefen.kit.PraiseAdapter;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;

import java.text.SimpleDateFormat;
import java.util.List;

public class HealthPraiseActivity extends BaseActivity {


    /**
     * Intent extra key written by start() and read by readDateFromIntent(); when the extra is
     * absent, praiseDate stays null.
     */
    public static final String PRAISE_DATE = "praise_date";

    private String praiseDate;
    private TextView titleView;
    private ImageButton backButton;
    private HealthApi praiseService;
    private ListView listView;
    private LinearLayout noPraiseView;

    public static void start(Context context, String date) {
        Intent intent = new Intent(context, HealthPraiseActivity.class);
        // An empty date is not stored, so the extra is missing and loadPraiseList falls back to
        // its default date.
        if (!TextUtils.isEmpty(date)) {
            intent.putExtra(PRAISE_DATE, date);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_praise_me_layout);
        // Must come before loadPraiseList at the end of onCreate, which reads praiseDate.
        readDateFromIntent();
        backButton = (ImageButton) findViewById(R.id.mx_health_header_left);
        titleView = (TextView) findViewById(R.id.mx_health_header_title);
        noPraiseView = (LinearLayout) findViewById(R.id.mx_health_no_praise);
        listView = (ListView) findViewById(R.id.mx_health_praise_me_list);
        titleView.setText(R.string.mx_health_praise_me_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        praiseService = new HealthApi();
        // Runs after every view is bound, since the callback changes noPraiseView and listView.
        loadPraiseList();
    }

    private void readDateFromIntent() {
        Intent intent = getIntent();
        praiseDate = intent.getStringExtra(PRAISE_DATE);
    }

    private void loadPraiseList() {
        // A null or empty date is replaced by DateUtils2.formatCurrentDate, using the y-m-d
        // pattern from string resources.
        if (TextUtils.isEmpty(praiseDate)) {
            praiseDate = DateUtils2.formatCurrentDate(new SimpleDateFormat(getResources().getString(R.string.mx_health_date_format_y_m_d)));
        }
        praiseService.getPraiseMe(praiseDate, new ToastCallBack(this) {
            @Override
            public void success(Object o) {
                super.success(o);
                // A null result and an empty list both show the empty view; only a non-empty list
                // gets an adapter. For example, a list of 3 hides noPraiseView and shows the list
                // with 3 rows.
                if (o == null) {
                    noPraiseView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    return;
                } else {
                    // Raw cast: a non-List result throws ClassCastException here.
                    List list = (List) o;
                    if (list.size() == 0) {
                        noPraiseView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noPraiseView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(new PraiseAdapter(HealthPraiseActivity.this, list));
                    }
                }
            }

            @Override
            public void failure(MXError mxError) {
                // Failure only delegates to ToastCallBack; neither view's visibility is changed,
                // so they stay as the layout defines.
                super.failure(mxError);
            }
        });
    }
}
