/*
 * Edits the text of a single poll option and returns it to the caller with RESULT_OK. When it is
 * launched with a "pollItemPO" extra, that option is renamed and sent back with its
 * "pollItemIndex" so the caller can replace it in place; otherwise a new option is built. The left
 * button closes without setting a result.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.circle.WBVoteOptionPO;

public class NewMessagePollItemActivity extends BaseActivity {

    private TextView titleText;
    private EditText contentEdit;
    private ImageButton leftButton;
    private Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_new_message_poll_item);
        leftButton = (ImageButton) this.findViewById(R.id.title_left_button);
        rightButton = (Button) this.findViewById(R.id.title_right_button);
        titleText = (TextView) this.findViewById(R.id.title_name);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_ok);
        titleText.setText(R.string.mx_new_single_poll_item);
        contentEdit = (EditText) this.findViewById(R.id.poll_item_content);
        // The option extra is present only when editing; the index defaults to 0 and is sent back
        // only on the edit path.
        final WBVoteOptionPO voteOptionPO = (WBVoteOptionPO) this.getIntent().getSerializableExtra("pollItemPO");
        final int index = this.getIntent().getIntExtra("pollItemIndex", 0);

        if (voteOptionPO != null) {
            contentEdit.setText(voteOptionPO.getName());
            // Puts the cursor at the end of the existing text.
            contentEdit.setSelection(voteOptionPO.getName().length());
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewMessagePollItemActivity.this.finish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = contentEdit.getText().toString();
                // Blank or whitespace-only text is rejected with a toast, and the screen stays
                // open.
                if (content == null || content.trim().length() == 0) {
                    UiHelper.showToast(NewMessagePollItemActivity.this,
                            NewMessagePollItemActivity.this.getResources().getString(R.string.mx_toast_vote_item_needed),
                            Toast.LENGTH_SHORT);
                    return;
                }
                Intent data = new Intent();
                if (voteOptionPO != null) {
                    voteOptionPO.setName(content);
                    data.putExtra("pollItemPO", voteOptionPO);
                    data.putExtra("pollItemIndex", index);

                } else {
                    WBVoteOptionPO option = new WBVoteOptionPO();
                    // New options start with index 1, no voters and a vote count of 0; the caller
                    // keeps order by list position.
                    option.setIndex(1);
                    option.setName(content);
                    option.setUsers(null);
                    option.setUsers_count(0);//投票数量为0
                    data.putExtra("pollItemPO", option);
                }
                NewMessagePollItemActivity.this.setResult(Activity.RESULT_OK, data);
                NewMessagePollItemActivity.this.finish();
            }
        });

    }
}
