/*
 * Lists the stages of the current mode as tappable text rows and starts the stage screen for the
 * tapped one, passing its number and the mode. The mode comes from the launching intent and is
 * flipped in place by the mode switch, after which the list is rebuilt from the clear history.
 */
package com.bellevo.romancingboki;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stage select screen of one mode. A stage shows its enemy once it has been cleared in that mode,
 * and its shadow before. Sudden death opens once stage 10 is cleared in normal mode.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read by the row listeners when tapped; since showStages rebuilds the rows after every flip,
     * they always start the mode on display.
     */
    int _mode;
    LinearLayout _stages;
    TextView _modeSwitch;
    int _textSize = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _stages = findViewById(R.id.stages);
        _modeSwitch = findViewById(R.id.mode_switch);
        // Normal mode when started without a mode extra, as from the launcher.
        _mode = getIntent().getIntExtra("mode", Const.ModeNormal);

        _modeSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                _mode = _mode == Const.ModeNormal ? Const.ModeSuddenDeath : Const.ModeNormal;
                showStages();
            }
        });

        showStages();
    }

    private void showStages() {
        // This branch only makes the switch visible; nothing here hides it again.
        if (DatabaseRepository.Instance().getClearHistory(this, 10, Const.ModeNormal) != null) {
            _modeSwitch.setText(_mode == Const.ModeNormal ? "サドンデスモードへ" : "ノーマルモードへ");
            _modeSwitch.setVisibility(View.VISIBLE);
        }

        // Drops every child but the first, so each call replaces the stage rows instead of adding
        // more below them.
        _stages.removeViews(1, _stages.getChildCount() - 1);
        String[] names = _mode == Const.ModeNormal ? Resource.normalNameList
                : Resource.deathNameList;

        for (int i = 0; i < names.length; i++) {
            // Stages are 1-based: row index 0 is stage 1, and the same index picks the enemy image
            // or its shadow. A final copy lets each listener keep its own row's stage.
            final int stage = i + 1;
            boolean cleared = DatabaseRepository.Instance()
                    .getClearHistory(this, stage, _mode) != null;

            TextView textView = new TextView(this);
            textView.setText(names[i]);
            textView.setTextSize(_textSize);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    cleared ? Resource.enemyImages[i] : Resource.enemyShadowImages[i], 0, 0, 0);
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent nextIntent = new Intent(MainActivity.this, StageActivity.class);
                    nextIntent.putExtra("stage", stage);
                    nextIntent.putExtra("mode", _mode);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
            _stages.addView(textView);
        }
    }
}
