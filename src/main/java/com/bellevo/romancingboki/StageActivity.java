/*
 * Runs one stage of a bookkeeping quiz battle: each enemy carries an Account question from
 * QuestionMaker, and the player answers by tapping category or debit/credit buttons. Once the
 * content view has a measured size, afterCreate builds every view in a fixed order, and each view
 * is placed from the LayoutParams of views built before it. A tap sets _processing and starts a
 * chain of Animation listeners (balloon, slash, HP gauge, enemy fade and slide-in), and the
 * chain's last onAnimationEnd clears the flag again. Boss rounds, chosen when getAccount sees
 * showBoss, switch to a shared boss gauge drained by correct answers. A finished stage turns any
 * tap into a return to MainActivity, possibly through an interstitial or a one-time review dialog.
 */
package com.bellevo.romancingboki;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bellevo.romancingboki.entity.Account;
import com.bellevo.romancingboki.entity.ClearHistory;
import com.bellevo.romancingboki.entity.Division;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StageActivity extends AppCompatActivity {

    RelativeLayout _mainView;
    /**
     * Holds every command button made by createCommandButton; setChoicesVisivility walks this list
     * to switch between the four category buttons and the debit/credit pair.
     */
    List<TextView> _choicesTextView = new ArrayList<>();
    TextView _commandWindow;
    TextView _commandWindow2;
    TextView _enemyOuterGauge;
    TextView _enemyInnerGauge;
    TextView _outerGauge;
    TextView _innerGauge;
    TextView _enemyName;
    TextView _statusText;
    QuestionMaker _questionMaker;
    /**
     * The question the enemy on screen stands for; showBalloon checks the tapped answer against
     * it, and boss rounds replace it after each exchange.
     */
    Account _currentAccount = null;
    /**
     * Input lock. A button tap or the boss gauge fill sets it, and the onAnimationEnd that
     * finishes the resulting chain clears it, so taps made during animations are dropped.
     */
    boolean _processing = false;
    /**
     * Guards onGlobalLayout, which fires on every layout pass, so that afterCreate builds the
     * screen only once.
     */
    boolean _isInitialised = false;
    boolean _isAnimating = false;
    /**
     * Set when the boss gauge drains to zero; together with _gameOver it turns later taps into
     * navigation back to MainActivity.
     */
    boolean _cleared = false;

    ImageView _player;
    ImageView _enemy;
    ImageView _slash;
    ImageView _enemySlash;

    /**
     * Current player opacity, stepped down frame by frame in eracePlayer.
     */
    float _playerAlpha = 1.0f;
    /**
     * Current enemy opacity; eraceEnemy steps it down to zero and then sets it back to 1 for the
     * next enemy.
     */
    float _enemyAlpha = 1.0f;

    int _textSize = 22;
    /**
     * Player HP on a 0 to 100 scale; the inner gauge width is this percentage of
     * _innerGaugeMaxWidth.
     */
    int _hp = 100;
    /**
     * Boss HP on the same 0 to 100 scale, drained toward QuestionMaker.getBossLife() after each
     * correct answer.
     */
    int _enemyHp = 100;
    int _enemyIndex = 0;
    /**
     * Left margin the enemy slides in to, chosen so that its centre lands at 28% of the screen
     * width.
     */
    int _enemyLastMargin = 0;
    int _enemySlashResource[];
    int _playerSlashResource[];
    /**
     * Frame cursor shared by the player and enemy slash sequences; a single tap starts only one of
     * the two.
     */
    int _slashIndex = 0;
    /**
     * Full pixel width of the player's inner gauge: the outer gauge width minus the 10-pixel inset
     * on each side.
     */
    int _innerGaugeMaxWidth;
    int _enemyInnerGaugeMaxWidth;
    /**
     * Boss image resource, set by getAccount when a question reports showBoss. A nonzero value
     * switches enemy handling to boss rules, and nothing in this class resets it.
     */
    int _bossId;
    int _level;
    int _mode;
    /**
     * Pixel counter for the boss gauge fill animation. Unlike _enemyHp it counts pixels, not
     * percent.
     */
    int _incresingEnemyHp = 0;

    TextView _balloon;

    /**
     * Battle log lines, oldest first; addStatusText renders them newest first.
     */
    List<String> _statusStrings = new ArrayList<>();
    private Handler mHandler = new Handler();
    private Runnable reviewFunc;
    /**
     * Keeps the review dialog to at most one showing per activity.
     */
    boolean _recommendShowed = false;

    /**
     * Interstitial shown when leaving a finished stage; its onAdClosed listener does the
     * navigation.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Set when player HP reaches zero in decreaseHpGauge.
     */
    boolean _gameOver = false;

    /**
     * Prepares the interstitial and puts off all view building until the content view has a
     * measured size, because every position in this class is a fraction of the size handed to
     * PositionUtil.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final View content = this.findViewById(android.R.id.content);

        //広告セットアップ
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        //インタースティシャル広告読み込み処理
        requestNewInterstitial();

        // After the ad is dismissed, this listener returns to MainActivity with the mode.
        // showMainActivityIfNeeded does not navigate itself when it shows the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent nextIntent = new Intent(StageActivity.this,
                        MainActivity.class);
                nextIntent.putExtra("mode", _mode);
                startActivity(nextIntent);
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

            }
        });

        // layout確定イベント
        TextSizeAdjuster.AssetManager = getAssets();
        // The listener stays registered for the whole activity, so its body must guard against
        // repeated calls.
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // setContentView in afterCreate triggers more layout passes; without this
                        // guard each pass would rebuild the whole stage and pull new questions.
                        if (_isInitialised)
                            return;

                        _isInitialised = true;

                        int height = content.getHeight();
                        int width = content.getWidth();

                        // Stores the measured size. Every later PositionUtil.getHeight/getWidth
                        // call depends on this having run first.
                        PositionUtil.set(height, width);
                        afterCreate();
                    }
                });
    }

    //インタースティシャル広告読み込み処理
    private void requestNewInterstitial() {
        // Asks for an ad at start-up so that it can finish loading during the stage;
        // showMainActivityIfNeeded shows it only if isLoaded() is true by then.
        AdRequest adRequest = new AdRequest.Builder()                // adRequestの生成
                .addTestDevice("YOUR_TEST_DEVICE_ID")      // このデバイスに特定のテスト広告を表示
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Builds the stage in dependency order: each view reads the LayoutParams of a view made before
     * it. The command window comes before the second window and the buttons, the player before its
     * gauge, each outer gauge before its inner gauge, and the second window before the log text.
     * Reordering these calls would read params of views that do not exist yet.
     */
    private void afterCreate() {

        setContentView(R.layout.activity_stage);
        _mainView = findViewById(R.id.main);

        // 問題生成の準備
        _questionMaker = new QuestionMaker();

        // 情報取得
        _level = getIntent().getExtras().getInt("stage");
        _mode = getIntent().getExtras().getInt("mode");

        // Normal mode plays enemy slash frames on a wrong answer; other modes play the magic
        // frames. enemySlash steps through whichever set is chosen here.
        _enemySlashResource = _mode == Const.ModeNormal ? Resource
                .getEnemySlashMaterial() : Resource.getMagicMaterial();

        // GAトラック
        track("_" + _level + "_" + _mode + "_start");

        // 背景セット
        setBackgroundImage(_level);

        // 初期化
        Account account = getAccount();

        // The first enemy is fetched and animated in before the player exists. Its name label and
        // any boss gauge are placed only when the slide ends, by which time the player has been
        // created.
        showEnemy(account);

        createPlayer();
        createCommandWindow();
        createCommandWindow2();
        // Arguments are column then row. Hiyou and Debit share cell (0,1), and Syuueki and Credit
        // share cell (1,1); setChoicesVisivility keeps only one button of each pair visible.
        createCommandButton(new Division(Const.AnswerSisan, "資産"), 0 ,0);
        createCommandButton(new Division(Const.AnswerHiyou, "費用"), 0, 1);
        createCommandButton(new Division(Const.AnswerHusai, "負債"), 1, 0);
        createCommandButton(new Division(Const.AnswerSyuueki, "収益"), 1, 1);
        createCommandButton(new Division(Const.AnswerDebit, "借方"), 0, 1);
        createCommandButton(new Division(Const.AnswerCredit, "貸方"), 1, 1);

        createOuterHpGauge();
        createInnerHpGauge();

        createContextTextView();

        // 通常時は勘定科目、ボス戦と第1ステージでは借方・貸方を表示
        setChoicesVisivility();
    }

    /**
     * Sends a screen view named after this class plus the suffix. For example, level 3 at start
     * reports "StageActivity_3_<mode>_start".
     */
    private void track(String suffix){
        Tracker tracker = ((AnalyticsApplication)this.getApplication()).getDefaultTracker();
        tracker.setScreenName(this.getClass().getSimpleName() + suffix);

        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Maps stage numbers 1 through 10 to background images. A level outside that range has no
     * entry, and unboxing the null that get returns throws.
     */
    private void setBackgroundImage(int level){
        Map<Integer, Integer> resources = new HashMap<>();
        resources.put(1, R.drawable.trimed_forest);
        resources.put(2, R.drawable.trimed_beach);
        resources.put(3, R.drawable.trimed_sabaku);
        resources.put(4, R.drawable.trimed_yukiyama);
        resources.put(5, R.drawable.trimed_dark_forest);
        resources.put(6, R.drawable.trimed_haikou);
        resources.put(7, R.drawable.trimed_castle);
        resources.put(8, R.drawable.trimed_doku);
        resources.put(9, R.drawable.trimed_sougen_and_shima);
        resources.put(10, R.drawable.trimed_dangion_light);

        _mainView.setBackgroundResource(resources.get(level));
    }

    /**
     * Ordinary enemies after stage 1 show the four category buttons and hide debit/credit. Stage 1
     * and boss rounds show the reverse. The method reads _questionMaker._showBoss, so it has to
     * run again once a boss question arrives, as the end of showEnemy does.
     */
    private void setChoicesVisivility() {

        for (TextView textView : _choicesTextView) {
            int id = ((Division) textView.getTag()).id;
            if (!_questionMaker._showBoss && _level != 1) {
                if (id == Const.AnswerDebit || id == Const.AnswerCredit) {
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (id == Const.AnswerDebit || id == Const.AnswerCredit) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            }

            // Forces a relayout so that the visibility change takes effect on this pass.
            textView.requestLayout();
        }

    }

    /**
     * Fades the player out by 0.02 opacity per frame, so about 50 frames. The step is counted per
     * frame, not from interpolatedTime, so the fade speed follows the frame rate and the 3000 ms
     * duration is only an upper limit.
     */
    private void eracePlayer() {
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {

                _player.setAlpha(_playerAlpha);
                _playerAlpha -= 0.02;
                _player.requestLayout();

                // Ends the animation as soon as the player is fully transparent.
                if (_playerAlpha <= 0) {
                    this.cancel();
                }
            }

        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }

        });

        animation.setDuration(3000);

        _player.startAnimation(animation);
    }

    /**
     * Each call uses up the next question QuestionMaker gives for this level. When that question
     * is a boss question, the boss image for the level is looked up and kept in _bossId for the
     * rest of the stage.
     */
    private Account getAccount() {
        Account account = _questionMaker.getNextQuestion(this, _level);

        if (account.showBoss) {
            _bossId = Resource.getBossImage(_level);
        }
        return account;
    }


    /**
     * Reuses one balloon view and only updates its text, style and layout on each call. It sits
     * above the player's HP gauge: top is gauge top minus balloon height minus 20, left is player
     * left minus 5% of screen width, width is 30% of screen width and height is 8% of screen
     * height.
     */
    private void createBalloon(String text) {

        if (_balloon == null) {
            _balloon = new TextView(this);
            _mainView.addView(_balloon);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(30);
        shape.setColor(Color.argb(150, 0, 0, 0));
        shape.setStroke(8,
                Color.argb(250, 169, 169, 169));

        _balloon.setBackgroundDrawable(shape);
        _balloon.setTextSize(24);
        _balloon.setTextColor(Color.WHITE);
        // The tapped answer's label from Const.ConvertDivision, followed by an exclamation mark.
        _balloon.setText(text + "!");
        _balloon.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));
        LayoutParams playerParams = (LayoutParams) _player.getLayoutParams();
        LayoutParams outerGaugeParams = Util.GetLP(_outerGauge);
        LayoutParams balloonParams = Util.CreateLP();
        balloonParams.height = PositionUtil.getHeight(this, 0.08f);

        balloonParams.topMargin = outerGaugeParams.topMargin
                - balloonParams.height - 20;
        balloonParams.leftMargin = playerParams.leftMargin
                - PositionUtil.getWidth(this, 0.05f);
        balloonParams.width = PositionUtil.getWidth(this, 0.3f);

        _balloon.setGravity(Gravity.CENTER);
        _balloon.setLayoutParams(balloonParams);
        _balloon.requestLayout();
    }

    /**
     * Creates the label once and then restyles it. Text, size and typeface are all set before
     * getTextBounds, because the bounds are measured with the view's current Paint. When increase
     * is non-null, the name gets an increase or decrease suffix.
     */
    private void createEnemyName(Account account) {

        if (_enemyName == null) {
            _enemyName = new TextView(this);
            _mainView.addView(_enemyName);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(20);
        shape.setColor(Color.argb(150, 0, 0, 0));
        shape.setStroke(1, Color.argb(250, 169, 169, 169));

        _enemyName.setBackgroundDrawable(shape);
        _enemyName.setAlpha(1);
        _enemyName.setTextSize(_textSize);
        _enemyName.setTextColor(Color.WHITE);
        _enemyName.setGravity(Gravity.CENTER);
        String name = account.name;

        if (account.increase != null) {
            String tag = account.increase ? "増加" : "減少";
            name += "の" + tag;
        }
        _enemyName.setText(name);
        _enemyName.setShadowLayer(1.5f, 1.5f, 1.5f, Color.BLACK);
        _enemyName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        _enemyName.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));

        LayoutParams enemyParams = (LayoutParams) _enemy.getLayoutParams();

        LayoutParams params = Util.CreateLP();
        Rect bounds = getTextBounds(_enemyName);

        // The label goes 10 px below the enemy, sized to the text plus 30 by 20 px of padding, and
        // centred under the enemy but at least 10 px from the left edge. Example: enemy left 202
        // and width 200 give centre 302, so a 180 px label gets left 212.
        params.topMargin = enemyParams.topMargin + enemyParams.height + 10;
        params.width = bounds.width() + 30;
        params.height = bounds.height() + 20;
        params.leftMargin = Math.max(10, enemyParams.leftMargin
                + enemyParams.width / 2 - params.width / 2);
        _enemyName.setLayoutParams(params);
        _enemyName.requestLayout();
    }

    /**
     * Measures the full text with the view's own Paint, so the result reflects whatever size and
     * typeface were last set on the view.
     */
    private Rect getTextBounds(TextView target) {
        Rect bounds = new Rect();

        Paint textPaint = target.getPaint();

        String text = target.getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds;
    }

    /**
     * Battle log inside the lower window: 90% of its width and 95% of its height, moved down by 5%
     * of the window height and right by 5% of the log's own width. Four lines are visible, and the
     * movement method lets older lines scroll.
     */
    private void createContextTextView() {
        TextView textView = new TextView(this);
        textView.setTextSize(16);
        textView.setLineSpacing(25, 1);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));
        textView.setTextColor(Color.WHITE);
        textView.setMaxLines(4);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        RelativeLayout.LayoutParams commandParams = (RelativeLayout.LayoutParams) _commandWindow2
                .getLayoutParams();
        RelativeLayout.LayoutParams params = Util.CreateLP();
        params.width = (int) (commandParams.width * 0.9);
        params.height = (int) (commandParams.height * 0.95);
        params.topMargin = (int) (commandParams.topMargin + commandParams.height * 0.05);
        params.leftMargin = (int) (commandParams.leftMargin + params.width * 0.05);

        // afterCreate creates this view synchronously, before any animation end can call
        // addStatusText.
        _statusText = textView;

        _mainView.addView(textView, params);
    }

    /**
     * Inset by 10 px on every side of the outer gauge, so a 25 px outer bar leaves a 5 px green
     * bar. It starts at full width, and decreaseHpGauge rescales it from _hp.
     */
    private void createInnerHpGauge() {

        TextView textView = new TextView(this);

        textView.setBackgroundColor(Color.GREEN);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));

        LayoutParams outerParams = (LayoutParams) _outerGauge.getLayoutParams();

        LayoutParams params = Util.CreateLP();
        params.width = outerParams.width - 20;
        params.height = outerParams.height - 20;
        params.topMargin = outerParams.topMargin + 10;
        params.leftMargin = outerParams.leftMargin + 10;

        textView.setLayoutParams(params);
        _mainView.addView(textView);

        _innerGaugeMaxWidth = params.width;

        _innerGauge = textView;
    }

    /**
     * The player's gauge frame: 25% of the screen width, 25 px tall, 30 px above the player's top
     * and centred over the player.
     */
    private void createOuterHpGauge() {
        TextView textView = new TextView(this);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(150, 0, 0, 0));
        shape.setCornerRadius(10);
        shape.setStroke(5, Color.argb(250, 169, 169, 169));

        textView.setBackgroundDrawable(shape);

        LayoutParams layoutParams = Util.GetLP(_player);
        LayoutParams params = Util.CreateLP();
        params.width = (int) (PositionUtil.getWidth(this) * 0.25);
        params.height = 25;
        params.topMargin = layoutParams.topMargin - 30;
        params.leftMargin = layoutParams.leftMargin + layoutParams.width / 2
                - params.width / 2;

        _mainView.addView(textView, params);

        _outerGauge = textView;
    }

    /**
     * Builds the boss gauges once. The outer gauge's existence is the guard, so later boss
     * questions reuse the same bars. The fill animation starts as soon as both bars exist.
     */
    private void createEnemyGauge() {

        if (_enemyOuterGauge != null) {
            return;
        }

        createEnemyOuterHpGauge();
        createEnemyInnerHpGauge();

        increaseEnemyHpGauge();
    }

    /**
     * Starts at width 0; increaseEnemyHpGauge grows it up to _enemyInnerGaugeMaxWidth, and later
     * drains scale it by _enemyHp.
     */
    private void createEnemyInnerHpGauge() {
        TextView textView = new TextView(this);

        textView.setBackgroundColor(Color.YELLOW);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));

        LayoutParams outerParams = (LayoutParams) _enemyOuterGauge
                .getLayoutParams();

        LayoutParams params = Util.CreateLP();
        _enemyInnerGaugeMaxWidth = outerParams.width - 20;
        params.width = 0;
        params.height = outerParams.height - 20;
        params.topMargin = outerParams.topMargin + 10;
        params.leftMargin = outerParams.leftMargin + 10;

        textView.setLayoutParams(params);
        _mainView.addView(textView);

        _enemyInnerGauge = textView;
    }

    /**
     * 35% of the screen width and 25 px tall, with its bottom edge 50 px above the enemy's top. It
     * is centred on the enemy's leftMargin at call time, which is the slid-in position because the
     * only caller runs from showEnemy's onAnimationEnd.
     */
    private void createEnemyOuterHpGauge() {
        TextView textView = new TextView(this);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(150, 0, 0, 0));
        shape.setCornerRadius(10);
        shape.setStroke(4, Color.argb(250, 169, 169, 169));

        textView.setBackgroundDrawable(shape);
        LayoutParams enemyParams = (LayoutParams) _enemy.getLayoutParams();

        LayoutParams params = Util.CreateLP();
        params.width = (int) (PositionUtil.getWidth(this) * 0.35);
        params.height = 25;
        params.topMargin = enemyParams.topMargin - params.height - 50;
        params.leftMargin = enemyParams.leftMargin + enemyParams.width / 2
                - params.width / 2;
        textView.setLayoutParams(params);
        _mainView.addView(textView);

        _enemyOuterGauge = textView;
    }

    /**
     * Each button is half the command window's width and half its height; col picks the left or
     * right half and row the upper or lower half. Example: a window at left 5, top 1286, size
     * 1080×326 puts button (1,1) at left 545, top 1449, size 540×163. The text is sized to fit the
     * width and 30% of the window height.
     */
    private void createCommandButton(Division division, int col, int row) {
        TextView textView = new TextView(this);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(150, 0, 0, 205));
        shape.setCornerRadius(5);
        shape.setStroke(2, Color.argb(250, 255, 255, 255));

        textView.setBackgroundDrawable(shape);
        textView.setTag(division);
        textView.setTextColor(Color.WHITE);
        textView.setText(division.name);
        textView.setTypeface(Typeface.createFromAsset(getAssets(),
                Const.FamiconFont));
        textView.setGravity(Gravity.CENTER);

        LayoutParams commandParams = (LayoutParams) _commandWindow.getLayoutParams();
        float maxWidth = commandParams.width * 0.5f;
        float maxHeight = commandParams.height * 0.3f;
        float buttonHeight = commandParams.height * 0.5f;

        float leftMargin = commandParams.leftMargin + maxWidth * col;
        float topMargin = commandParams.topMargin + buttonHeight * row;

        textView.setWidth((int) maxWidth);
        textView.setHeight((int) buttonHeight);
        textView.requestLayout();

        LayoutParams params = Util.CreateLP();
        params.topMargin = (int) topMargin;
        params.leftMargin = (int) leftMargin;

        TextSizeAdjuster.adjusteTextSizeByWidth(textView, (int) maxWidth,
                (int) maxHeight, division.name, 0);

        textView.setLayoutParams(params);
        _mainView.addView(textView);
        _choicesTextView.add(textView);

        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Drops the tap while an earlier answer's animation chain is still running.
                if (_processing) {
                    return;
                }

                _processing = true;

                // Once the stage is over, a tap navigates instead of answering. The lock is
                // released at once because no animation follows.
                if (!_gameOver && !_cleared) {
                    showBalloon(((Division) v.getTag()).id);
                } else {
                    showMainActivityIfNeeded();
                    _processing = false;
                }
            }

        });
    }

    /**
     * An unpainted frame (no background) whose params anchor the buttons and the second window:
     * full screen width, 17% of the height, top at 67% of the height.
     */
    private void createCommandWindow() {
        TextView textView = new TextView(this);

        LayoutParams params = Util.CreateLP();
        params.width = PositionUtil.getWidth(this);
        params.height = (int) (PositionUtil.getHeight(this) * 0.17);
        params.topMargin = (int) (PositionUtil.getHeight(this) * 0.67);
        params.leftMargin = (int) (PositionUtil.getWidth(this) * 0.005);

        textView.setLayoutParams(params);
        _commandWindow = textView;

        _mainView.addView(textView);
    }

    /**
     * Fills the space from the bottom of the command window to the bottom of the screen. Example:
     * with a height of 1920, the command window has top 1286 and height 326, so this window gets
     * top 1612 and height 308.
     */
    private void createCommandWindow2() {
        TextView textView = new TextView(this);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(150, 0, 0, 205));
        shape.setCornerRadius(5);
        shape.setStroke(5, Color.argb(250, 255, 255, 255));

        // Commandの位置から求める
        LayoutParams commandWindowParams = Util.GetLP(_commandWindow);
        LayoutParams params = Util.CreateLP();

        params.width = PositionUtil.getWidth(this);
        params.height = PositionUtil.getHeight(this)
                - (commandWindowParams.topMargin + commandWindowParams.height);
        params.topMargin = commandWindowParams.height
                + commandWindowParams.topMargin;
        params.leftMargin = (int) (PositionUtil.getWidth(this) * 0.005);

        textView.setBackgroundDrawable(shape);

        _commandWindow2 = textView;

        _mainView.addView(textView, params);
    }

    /**
     * A repeated call keeps the existing player. The size comes from the bitmap, with the bottom
     * edge at 58% of the screen height and the centre at 78% of the width.
     */
    private void createPlayer() {
        if(_player != null)
            return;

        _player = new ImageView(this);
        _player.setImageResource(R.drawable.mon_079_left);

        LayoutParams params = Util.CreateLP();
        int screenHeight = PositionUtil.getHeight(this);
        int screenWidth = PositionUtil.getWidth(this);
        BitmapDrawable texture = (BitmapDrawable) getResources().getDrawable(
                R.drawable.mon_079_left);
        int height = texture.getBitmap().getHeight();
        int width = texture.getBitmap().getWidth();

        params.height = height;
        params.width = width;
        params.topMargin = (int) (screenHeight * 0.58) - height;
        params.leftMargin = (int) (screenWidth * 0.78) - width / 2;

        _player.setLayoutParams(params);
        _mainView.addView(_player);
    }

    /**
     * Starts the enemy one width past the left edge and slides it 70 px per frame until it reaches
     * _enemyLastMargin. Example: on a 1080 px screen a 200 px enemy aims for 302 − 100 = 202, and
     * starting from −200 it gets there in six frames, the last one capped by min.
     */
    private void showEnemy(final Account account) {
        _currentAccount = account;
        this.createEnemy(account);
        // Counts the slide frames for this enemy.
        _enemyIndex = 0;
        _enemy.setVisibility(View.VISIBLE);
        _enemyAlpha = 1;
        _enemy.setAlpha(_enemyAlpha);

        LayoutParams params = (LayoutParams) _enemy.getLayoutParams();
        params.leftMargin = params.width * -1;
        _enemyLastMargin = (int) (PositionUtil.getWidth(this) * 0.28)
                - params.width / 2;

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                LayoutParams enemyParams = (LayoutParams) _enemy
                        .getLayoutParams();
                enemyParams.leftMargin = Math.min(_enemyLastMargin, enemyParams.leftMargin + 70);

                _enemy.setLayoutParams(enemyParams);
                _enemy.requestLayout();

                if (enemyParams.leftMargin >= _enemyLastMargin) {
                    this.cancel();
                } else {
                    _enemyIndex++;
                }
            }
        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                // Runs after the slide finishes, so the name is placed under the enemy's final
                // position. It first clears _processing, which was set by the tap that brought this
                // enemy in, so that a boss gauge's fill can block input again until it ends.
                _processing = false;
                createEnemyName(account);
                // Boss rounds only: build the gauge on first use, switch the buttons when this
                // question is the boss, and announce the question in the log.
                if (_bossId != 0) {
                    createEnemyGauge();

                    if (account.showBoss)
                        setChoicesVisivility();

                    String message = "敵は" + account.name + "の"
                            + (account.increase ? "増加" : "減少") + "をとなえた！";
                    addStatusText(message);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }

        });

        animation.setDuration(3000);

        _enemy.startAnimation(animation);
    }

    /**
     * Rebuilds the whole log newest first. Trimming happens after rendering: when the 20th line is
     * added all 20 are shown, then the two oldest are dropped and 18 remain.
     */
    private void addStatusText(String text) {
        _statusStrings.add( text);
        String wroteText = "";
        for (String str : _statusStrings) {
            wroteText = str + "\n" + wroteText;
        }
        if (_statusStrings.size() >= 20) {
            _statusStrings.remove(0);
            _statusStrings.remove(0);
        }
        _statusText.setText(wroteText);
    }

    /**
     * Reuses the enemy ImageView and its params after the first call and leaves leftMargin to the
     * caller. Once _bossId is set, the boss image replaces the question's image. The bottom edge
     * sits at 58% of the height, level with the player.
     */
    private void createEnemy(Account account) {

        boolean isCreate = _enemy == null;
        LayoutParams params = null;

        if (isCreate) {
            _enemy = new ImageView(this);
            params = Util.CreateLP();
        } else {
            params = (LayoutParams) _enemy.getLayoutParams();
        }

        int imageResource = account.imageId;

        if (_bossId != 0) {
            imageResource = _bossId;
        }

        _enemy.setImageResource(imageResource);

        int screenHeight = PositionUtil.getHeight(this);

        BitmapDrawable texture = (BitmapDrawable) getResources().getDrawable(
                imageResource);
        int height = texture.getBitmap().getHeight();
        int width = texture.getBitmap().getWidth();

        params.height = height;
        params.width = width;
        params.topMargin = (int) (screenHeight * 0.58) - height;

        _enemy.setLayoutParams(params);

        if (isCreate) {
            _mainView.addView(_enemy);
        }

    }

    /**
     * The first call sizes the slash from the slash01 bitmap scaled by 1.4, and later calls keep
     * that size. The view is hidden and centred on the enemy; animateSlash makes it visible and
     * swaps in frames.
     */
    private void createSlash() {
        RelativeLayout.LayoutParams params = null;
        if (_slash == null) {
            params = Util.CreateLP();

            _slash = new ImageView(this);

            BitmapDrawable texture = (BitmapDrawable) getResources()
                    .getDrawable(R.drawable.slash01);
            double height = texture.getBitmap().getHeight();
            double width = texture.getBitmap().getWidth();

            params.height = (int) (height * 1.4);
            params.width = (int) (width * 1.4);
            _mainView.addView(_slash);
        } else {
            params = (RelativeLayout.LayoutParams) _slash.getLayoutParams();
        }

        _slash.setVisibility(View.INVISIBLE);
        _slash.setImageResource(R.drawable.slash02);

        RelativeLayout.LayoutParams enemyParams = (RelativeLayout.LayoutParams) _enemy
                .getLayoutParams();

        params.topMargin = enemyParams.topMargin + enemyParams.height / 2
                - params.height / 2;
        params.leftMargin = enemyParams.leftMargin + enemyParams.width / 2
                - params.width / 2;

        _slash.setLayoutParams(params);

    }

    /**
     * Same pattern for the enemy's attack: sized from sla_enemy_01 times 1.4, hidden, centred on
     * the player and then moved 50 px further left.
     */
    private void createEnemySlash() {
        RelativeLayout.LayoutParams params = null;
        if (_enemySlash == null) {
            params = Util.CreateLP();

            _enemySlash = new ImageView(this);

            BitmapDrawable texture = (BitmapDrawable) getResources()
                    .getDrawable(R.drawable.sla_enemy_01);
            double height = texture.getBitmap().getHeight();
            double width = texture.getBitmap().getWidth();

            params.height = (int) (height * 1.4);
            params.width = (int) (width * 1.4);
            _mainView.addView(_enemySlash);
        } else {
            params = (RelativeLayout.LayoutParams) _enemySlash.getLayoutParams();
        }

        _enemySlash.setVisibility(View.INVISIBLE);
        _enemySlash.setImageResource(R.drawable.slash02);

        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) _player
                .getLayoutParams();

        params.topMargin = playerParams.topMargin + playerParams.height / 2
                - params.height / 2;
        params.leftMargin = playerParams.leftMargin + playerParams.width / 2
                - params.width / 2 - 50;

        _enemySlash.setLayoutParams(params);

    }

    /**
     * The cursor is incremented before the read, so the first call returns entry 1. After the last
     * entry the cursor goes back to 0 and -1 is returned, which the animation treats as its end.
     * For a 4-entry array the calls return entries 1, 2, 3, then -1.
     */
    private int getNextSlashResource() {
        _slashIndex++;
        if (_playerSlashResource.length <= _slashIndex) {
            _slashIndex = 0;
            return -1;
        }
        return _playerSlashResource[_slashIndex];
    }

    /**
     * Same stepping over the enemy's frames, using the shared _slashIndex.
     */
    private int getNextEmemySlashResource() {
        _slashIndex++;
        if (_enemySlashResource.length <= _slashIndex) {
            _slashIndex = 0;
            return -1;
        }
        return _enemySlashResource[_slashIndex];
    }

    /**
     * Shows the balloon with the chosen answer. The animation cancels itself on its first frame,
     * which ends it and fires onAnimationEnd right away, so the 1000 ms duration is only an upper
     * limit. The end handler checks the answer: a correct one starts the player's slash, and a
     * wrong one logs the explanation and runs the enemy's attack and the HP loss together.
     */
    private void showBalloon(final int division) {
        this.createBalloon(Const.ConvertDivision(division));
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                _balloon.setVisibility(View.VISIBLE);
                _balloon.requestLayout();
                this.cancel();
            }
        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                boolean result = _questionMaker.check(
                        getApplicationContext(), division, _currentAccount);
                if (result) {
                    animateSlash(division);
                } else {
                    String comment = _questionMaker
                            .replaceComment(_currentAccount);

                    addStatusText(comment);

                    // In boss rounds the current spell is announced again after the explanation.
                    if (_bossId != 0) {
                        String npcComment = "敵は"
                                + _currentAccount.name
                                + "の"
                                + (_currentAccount.increase ? "増加"
                                : "減少") + "をとなえた！";
                        addStatusText(npcComment);
                    }
                    enemySlash();
                    decreaseHpGauge();

                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(1000);
        _balloon.startAnimation(animation);
    }

    /**
     * Normal mode takes 18 HP per wrong answer, floored at 0; other modes drain to 0 on the first
     * miss. The drain is 3 HP per frame, so 100 falls to 82 in six frames. In normal mode HP goes
     * 100, 82, 64, 46, 28, 10, then 0, so the sixth miss ends the game, and the bar turns red at
     * 28. The last step can overshoot to −2, which the ≤ 0 checks still catch.
     */
    private void decreaseHpGauge() {
        final int nextGaugeHp = _mode == Const.ModeNormal ? Math.max(_hp - 18,
                0) : 0;
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                _hp -= 3;
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _innerGauge
                        .getLayoutParams();
                param.width = (int) (_innerGaugeMaxWidth * (_hp / 100d));
                if (_hp <= 30) {
                    _innerGauge.setBackgroundColor(Color.RED);
                }
                _innerGauge.setLayoutParams(param);
                _innerGauge.requestLayout();

                if (_hp <= nextGaugeHp) {
                    this.cancel();
                }
            }

        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                // Runs after the drain: hides the balloon, handles game over and releases the
                // input lock set by the tap.
                _balloon.setVisibility(View.INVISIBLE);

                if (_hp <= 0) {
                    addStatusText("やられてしまった...");
                    eracePlayer();

                    _outerGauge.setVisibility(View.INVISIBLE);
                    _innerGauge.setVisibility(View.INVISIBLE);

                    track("_" + _level + "_" + _mode + "_" + "gameover");
                    _gameOver = true;
                }

                _processing = false;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(3000);
        _innerGauge.startAnimation(animation);
    }

    /**
     * Receives touches that no button consumed and uses them to leave a finished stage. It returns
     * true for every event, so all of them count as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            showMainActivityIfNeeded();
            return true;
        }
        return true;
    }

    /**
     * Does nothing until the game is over or the stage is cleared. A first clear of stage 10 in
     * normal mode offers the review dialog once; every other finish shows the interstitial or
     * returns straight to MainActivity.
     */
    private void showMainActivityIfNeeded() {
        if (_gameOver || _cleared) {
            if(_cleared && _level == 10 && _mode == Const.ModeNormal){
                // The history is saved when the boss is beaten, so a clearCount of 1 marks the
                // first clear. The condition groups as (history present and count not 1) or
                // already shown, so a missing history also leads to the prompt.
                ClearHistory history = DatabaseRepository.Instance()
                        .getClearHistory(getApplicationContext(), _level, _mode);
                // 一回目のクリアでなければそのまま終了
                // リコメンドをすでに記述ずみだった場合もそのまま終了
                if(history != null && !(history.clearCount == 1)
                        || _recommendShowed){
                    Intent nextIntent = new Intent(this, MainActivity.class);
                    nextIntent.putExtra("mode", _mode);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                } else {
                    // リコメンドの記述ポップアップを出す
                    _recommendShowed = true;
                    showRecommend();
                }
            } else {
                // The ad is shown only when it has loaded and no purchase is recorded; its
                // onAdClosed listener then navigates. Otherwise navigation happens here.
                if (mInterstitialAd.isLoaded() && !DatabaseRepository.Instance().isPuarchaesd(this)) {
                    track("_show_ad");
                    mInterstitialAd.show();
                } else {
                    Intent nextIntent = new Intent(this, MainActivity.class);
                    nextIntent.putExtra("mode", _mode);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }

        }
    }

    /**
     * Posts the dialog through the Handler 100 ms later. The positive button opens the app's store
     * listing with an ACTION_VIEW intent and leaves this activity in place; the negative button
     * returns to MainActivity with the mode.
     */
    private void showRecommend(){
        reviewFunc = new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(StageActivity.this)
                        .setTitle("全ステージクリア！")
                        .setMessage("サドンデスモードが解禁されました！レビューを書いてもらえると嬉しいです！")
                        .setPositiveButton("レビューを書く",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=com.bellevo.romancingboki"));
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton("書かない",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent nextIntent = new Intent(StageActivity.this, MainActivity.class);
                                        nextIntent.putExtra("mode", _mode);
                                        startActivity(nextIntent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                })
                        .show();
            }
        };
        mHandler.postDelayed(reviewFunc, 100);
    }

    /**
     * Locks input while the boss gauge fills 8 px per frame, clamped to the full width. Example:
     * on a 1080 px screen the outer bar is 378 px and the fill is 358 px, reached after 45 frames
     * (360 px). The step is per frame, so the 5000 ms duration is only an upper limit.
     */
    private void increaseEnemyHpGauge() {
        _processing = true;
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                _incresingEnemyHp += 8;
                int gaugePer = Math.min(_enemyInnerGaugeMaxWidth,
                        _incresingEnemyHp);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _enemyInnerGauge
                        .getLayoutParams();
                param.width = gaugePer;

                _enemyInnerGauge.setLayoutParams(param);
                _enemyInnerGauge.requestLayout();

                if (_incresingEnemyHp >= _enemyInnerGaugeMaxWidth) {
                    this.cancel();
                }
            }

        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {

                // Releases the lock taken at the start of this fill.
                _processing = false;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(5000);
        _enemyInnerGauge.startAnimation(animation);
    }

    /**
     * Drains _enemyHp by 3 per frame until it reaches the boss life QuestionMaker reports, and
     * draws the bar as that percentage of the full width, turning it red at 30 or below. The end
     * handler decides whether the stage is cleared and releases the input lock.
     */
    private void decreaseEnemyHpGauge() {

        final int nextGaugeHp = _questionMaker.getBossLife();

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                _enemyHp -= 3;
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _enemyInnerGauge
                        .getLayoutParams();
                param.width = (int) (_enemyInnerGaugeMaxWidth * (_enemyHp / 100d));
                if (_enemyHp <= 30) {
                    _enemyInnerGauge.setBackgroundColor(Color.RED);
                }

                _enemyInnerGauge.setLayoutParams(param);
                _enemyInnerGauge.requestLayout();

                if (_enemyHp <= nextGaugeHp) {
                    this.cancel();
                }
            }

        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {

                // Zero boss HP clears the stage: it is logged and tracked, and the clear is saved
                // so that showMainActivityIfNeeded can tell a first clear from a repeat.
                if (_enemyHp <= 0) {
                    _cleared = true;
                    track("_" + _level + "_" + _mode + "_" + "clear");
                    addStatusText( "全ての敵をたおした！");
                    addStatusText("ステージクリアー！");
                    DatabaseRepository.Instance().saveClearHistory(getApplicationContext(), _level, _mode);
                }

                // While the boss still stands, the next spell is announced.
                if (!_cleared) {
                    String message = "敵は" + _currentAccount.name + "の"
                            + (_currentAccount.increase ? "増加" : "減少")
                            + "をとなえた！";
                    addStatusText( message);
                }

                if (_cleared) {
                    _enemyOuterGauge.setVisibility(View.INVISIBLE);
                    _enemyInnerGauge.setVisibility(View.INVISIBLE);
                }

                _balloon.setVisibility(View.INVISIBLE);
                _processing = false;
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(1000);
        _enemyInnerGauge.startAnimation(animation);
    }

    /**
     * Plays the enemy's attack frames one per frame, starting from entry 1, until the shared
     * cursor runs out. At the end an ordinary enemy fades out and the next one slides in; a boss
     * instead moves on to the next question.
     */
    private void enemySlash() {
        this.createEnemySlash();
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {

                _enemySlash.setVisibility(View.VISIBLE);
                int resource = getNextEmemySlashResource();
                _enemySlash.requestLayout();
                if (resource == -1) {
                    this.cancel();
                    return;
                }

                _enemySlash.setImageResource(resource);
            }
        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                _enemySlash.setVisibility(View.INVISIBLE);

                if (_bossId == 0) {
                    eraceEnemy();
                } else {
                    _balloon.setVisibility(View.INVISIBLE);

                    // No new question is fetched once the game is over or QuestionMaker reports
                    // the stage cleared.
                    if (_gameOver || _questionMaker.isCleared()) {
                        return;
                    }
                    _currentAccount = getAccount();
                    createEnemyName(_currentAccount);
                    addStatusText("敵は" + _currentAccount.name + "の"
                            + (_currentAccount.increase ? "増加" : "減少")
                            + "をとなえた！");
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(1000);
        _enemySlash.startAnimation(animation);
    }

    /**
     * Picks the slash frames for the answered division before starting. At the end an ordinary
     * enemy is logged as defeated and faded out. A boss takes damage, gets the next question while
     * any remain, has its gauge drained, and is faded out once the questions are exhausted.
     */
    private void animateSlash(int division) {
        createSlash();
        _playerSlashResource = Resource.getSlash(division);

        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                _slash.setVisibility(View.VISIBLE);
                int resource = getNextSlashResource();

                if (resource == -1) {
                    this.cancel();
                    return;
                }

                _slash.setImageResource(resource);
                _slash.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                _slash.setVisibility(View.INVISIBLE);
                _slash.requestLayout();

                if (_bossId == 0) {
                    addStatusText( _currentAccount.name + "をたおした！");
                    eraceEnemy();
                } else {
                    addStatusText( "敵にダメージをあたえた！");

                    // getAccount is skipped once QuestionMaker reports cleared, so no question is
                    // requested past the last one.
                    if (!_questionMaker.isCleared()) {
                        _currentAccount = getAccount();
                        createEnemyName(_currentAccount);
                    }
                    decreaseEnemyHpGauge();

                    if (_questionMaker.isCleared()) {
                        eraceEnemy();
                    }

                }
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(1000);
        _slash.startAnimation(animation);
    }

    /**
     * Fades the enemy out by 0.08 opacity per frame, about 13 frames. The name's opacity is set
     * before each decrement, so it trails the enemy by one step. At zero, _enemyAlpha goes back to
     * 1 and the enemy is moved two widths past the left edge; the view itself stays transparent
     * until showEnemy restores it.
     */
    private void eraceEnemy() {
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {

                _enemyName.setAlpha(_enemyAlpha);
                _enemyAlpha = Math.max(0, _enemyAlpha - 0.08f);
                _enemy.setAlpha(_enemyAlpha);
                _enemy.requestLayout();

                if (_enemyAlpha <= 0) {
                    _enemyAlpha = 1;
                    _enemy.requestLayout();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _enemy
                            .getLayoutParams();
                    params.leftMargin = params.width * -2;
                    this.cancel();
                }
            }

        };

        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                _balloon.setVisibility(View.INVISIBLE);

                // The next enemy's slide-in ends the chain and releases the lock. After a clear
                // there is no slide, so the lock is released here.
                if (!_cleared) {
                    showEnemy(getAccount());
                } else {
                    _processing = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });

        animation.setDuration(1000);
        _enemy.startAnimation(animation);
    }

    /**
     * The back key opens a confirmation list. Item 0 returns to MainActivity with the mode; item 1
     * only closes the dialog and the stage goes on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            String[] items = {"戻る", "戻らない"};

            new AlertDialog.Builder(this)
                    .setTitle("ステージ選択画面に戻りますか")
                    .setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == 0) {
                                Intent nextIntent = new Intent(StageActivity.this,
                                        MainActivity.class);
                                nextIntent.putExtra("mode", _mode);
                                startActivity(nextIntent);
                            }
                        }
                    })
                    .show();

            // Handled here: the default would start tracking the key and close the stage on its
            // release, under the dialog.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
