/*
 * Privacy screen with three switches: join ranking, receive ranking messages and receive like
 * messages. It takes a HealthSettingPO extra, sets the switches from its flags, then sends each
 * later change to HealthApi through joinRanking, revRanking or revLike. On a failed request the
 * switch is set back to its previous state under the reverting flag, so the change listener skips
 * that flip and no second request goes out. settingPO itself is never updated here; the settings
 * screen refetches it on resume.
 */
package com.welbefen.kit.health.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.HealthApi;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.BaseActivity;
import com.welbefen.kit.health.bean.HealthSettingPO;

public class HealthSettingPrivacyRemind extends BaseActivity {
    public static final String SETTING_PARAM = "setting_param";

    private ImageButton backButton;
    private TextView titleView;
    private LinearLayout joinRankingLayout;
    private Switch joinRankingSwitch;
    private LinearLayout receiveRankingLayout;
    private Switch receiveRankingSwitch;
    private LinearLayout receivePraiseLayout;
    private Switch receivePraiseSwitch;

    private HealthSettingPO settingPO;

    private HealthApi presenter;

    /**
     * True only inside revert(); every change listener returns at once while it is set.
     */
    private boolean reverting;

    /**
     * settingPO must not be null, since initView reads its flags without a check;
     * HealthSettingActivity calls this only after a successful load.
     */
    public static void start(Context context, HealthSettingPO settingPO) {
        Intent intent = new Intent(context, HealthSettingPrivacyRemind.class);
        intent.putExtra(SETTING_PARAM, settingPO);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_health_setting_privacy_remind);
        readIntentExtras();
        presenter = new HealthApi();
        findViewById();
        // initView runs before bindListeners, so showing the stored values sends no request.
        initView();
        bindListeners();
    }

    private void readIntentExtras(){
        settingPO = (HealthSettingPO) getIntent().getSerializableExtra(SETTING_PARAM);
    }

    /**
     * Takes no arguments, so it overloads rather than overrides Activity.findViewById(int), which
     * the calls inside resolve to.
     */
    private void findViewById() {
        backButton = (ImageButton) findViewById(R.id.mx_health_header_left);
        titleView = (TextView) findViewById(R.id.mx_health_header_title);
        joinRankingLayout = (LinearLayout) findViewById(R.id.mx_health_join_ranking_layout);
        joinRankingSwitch = (Switch) findViewById(R.id.mx_health_join_ranking_check);
        receiveRankingLayout = (LinearLayout) findViewById(R.id.mx_health_receive_ranking_msg_layout);
        receiveRankingSwitch = (Switch) findViewById(R.id.mx_health_receive_ranking_msg_check);
        receivePraiseLayout = (LinearLayout) findViewById(R.id.mx_health_receive_praise_msg_layout);
        receivePraiseSwitch = (Switch) findViewById(R.id.mx_health_receive_praise_msg_check);
        titleView.setText(R.string.mx_health_privacy_setting);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        joinRankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the switch's change listener, so a row click sends the same
                // request as tapping the switch.
                joinRankingSwitch.setChecked(!joinRankingSwitch.isChecked());
            }
        });

        receiveRankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiveRankingSwitch.setChecked(!receiveRankingSwitch.isChecked());
            }
        });

        receivePraiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receivePraiseSwitch.setChecked(!receivePraiseSwitch.isChecked());
            }
        });

        joinRankingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Only changes made by the user or a row click get past this check and reach the
                // server.
                if (reverting) return;
                // isChecked is final so the failure callback can compute the previous value; the
                // switch keeps showing the new state while the request is pending.
                presenter.joinRanking(isChecked, new ToastCallBack(HealthSettingPrivacyRemind.this) {
                    @Override
                    public void success(Object data) {
                        // Nothing beyond ToastCallBack's default handling, since the switch
                        // already shows the value just sent.
                        super.success(data);
                    }

                    @Override
                    public void failure(MXError mxError) {
                        super.failure(mxError);
                        // Reverting restores the previous value without sending it to the server.
                        revert(joinRankingSwitch, !isChecked);
                    }
                });
            }
        });

        receiveRankingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (reverting) return;
                // Same flow as the join-ranking switch, sending the ranking-message choice through
                // revRanking.
                presenter.revRanking(isChecked, new ToastCallBack(HealthSettingPrivacyRemind.this) {
                    @Override
                    public void success(Object data) {
                        super.success(data);
                    }

                    @Override
                    public void failure(MXError mxError) {
                        super.failure(mxError);
                        // Reverting restores the previous value without sending it to the server.
                        revert(receiveRankingSwitch, !isChecked);
                    }
                });
            }
        });

        receivePraiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (reverting) return;
                // Same flow again, sending the like-message choice through revLike.
                presenter.revLike(isChecked, new ToastCallBack(HealthSettingPrivacyRemind.this) {
                    @Override
                    public void success(Object data) {
                        super.success(data);
                    }

                    @Override
                    public void failure(MXError mxError) {
                        super.failure(mxError);
                        // Reverting restores the previous value without sending it to the server.
                        revert(receivePraiseSwitch, !isChecked);
                    }
                });
            }
        });
    }

    private void initView() {
        // join_ranking drives the first switch, rev_ranking the ranking-message switch and
        // rev_like the praise switch.
        joinRankingSwitch.setChecked(settingPO.isJoin_ranking());
        receiveRankingSwitch.setChecked(settingPO.isRev_ranking());
        receivePraiseSwitch.setChecked(settingPO.isRev_like());
    }

    private void revert(Switch view, boolean checked) {
        // setChecked calls the listener synchronously, so the flag covers the whole callback.
        // Example: the user turns a switch on, the request fails, revert(switch, false) sets the
        // flag, setChecked(false) reaches the listener, which returns at once, and then the flag
        // clears.
        reverting = true;
        view.setChecked(checked);
        reverting = false;
    }
}
