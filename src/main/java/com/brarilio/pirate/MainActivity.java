/*
 * Hosts an Egret native game view in an Android activity, with a loading screen and a login panel
 * layered over it. onCreate first builds the loading UI and its looping timer animation. It then
 * starts the engine at the chosen game URL with a "sendToNative" handler, and finally initialises
 * LXGame and shows the login panel prefilled from shared preferences. Messages from the page are
 * JSON objects dispatched on their "type" field, and replies go back through "sendToJS". User info
 * reaches the page only after it has reported game_start and an SDK login, registration or one-key
 * play has succeeded, whichever of the two happens last.
 */
package com.brarilio.pirate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilio.LXGame;
import com.brarilio.ScreenCaptureUtil;
import com.brarilio.mxhdw.android.R;

import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    //加入EgretNativeAndroid，封装了native的逻辑。
    private EgretNativeAndroid nativeAndroid;
    private final String TAG = MainActivity.class.getSimpleName();
    private final String PLATFORM_ID = "lxgame";         //平台ID
    private final String GAME_URL_LOCAL = "http://192.168.31.108:5068/index.html?isNative=1";
    private final String GAME_URL_ONLINE = "https://static.gamehost.example/games/pirate_wx/index.html?isNative=1";
    /**
     * Starts as the online URL; init swaps in the local one when mIsOnline is false, and
     * initEngine reads it afterwards, so init must run before initEngine.
     */
    private String mGameUrl = GAME_URL_ONLINE;
    /**
     * Passed to LXGame init in initSDK; init switches it to the local value together with the URL
     * for non-online builds.
     */
    private String mGameID = "116";

    //H5逻辑是否已经开始
    private boolean mJSGameStart = false;
    //SDK是否已经登陆
    private boolean mSDKLogined = false;

    //是否为联网版本
    private boolean mIsOnline = true;

    private TextView mTips;
    /**
     * Android clip levels run from 0 to 10000; this drawable's level is kept between mClipStart
     * and mClipEnd to draw the progress bar fill.
     */
    private ClipDrawable mClipDrawable;
    /**
     * Drives the looping placeholder progress until the first progress_res message or onDestroy
     * cancels it; it is set to null once cancelled, so the null checks make a second cancel a
     * no-op.
     */
    private Timer mTimer;
    private int mClipEnd;
    private int mClipStart;
    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long mPreTime;

    // 登陆界面相关
    //登录部分布局
    private RelativeLayout mLoginView;
    //账号
    private EditText mAccount;
    //密码
    private EditText mPSD;
    //开屏截图
    private RelativeLayout mRLScreenCap;
    private final String SP_KEY = "lx_user_info";
    /**
     * User object from the latest successful SDK callback, sent unchanged as the "data" of the
     * user_info message.
     */
    private JSONObject mUserInfo;
    /**
     * Set when the screenshot scale animation ends; oneKeyPlay reads it to decide whether to hide
     * the login panel now or leave that to delayDismissScreenCap.
     */
    private boolean mAniFinished = false;
    private RelativeLayout mLoadingView;
    private RelativeLayout mRlTips;
    private RelativeLayout mRlAuditor;
    private RelativeLayout mRlPro;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // init runs first because it may replace mGameUrl and mGameID, and it looks up the tips,
        // progress and auditor layouts that initSDK hides through showLogin.
        init();
        initEngine();
        initSDK();
    }
    private void initEngine() {
        // The engine object is assigned before the GL check, so onPause and onResume have an
        // instance to call even when this method returns early.
        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        // Non-online builds show the FPS counter; online builds hide it.
        if (!mIsOnline) {
            nativeAndroid.config.showFPS = true;
        } else {
            nativeAndroid.config.showFPS = false;
        }
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        // The JS message handler is registered before initialize is called with the game URL.
        this.setExternalInterfaces();
        if (!nativeAndroid.initialize(mGameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        // The engine's root layout is added to the rl_game container only after initialize
        // succeeds.
        RelativeLayout layout = findViewById(R.id.rl_game);
        layout.addView(nativeAndroid.getRootFrameLayout());
    }

    private void init(){
        if (!mIsOnline) {
            mGameUrl = GAME_URL_LOCAL;
            mGameID = "105";
        }
        mTips = findViewById(R.id.textView);
        ImageView imageView = findViewById(R.id.lx_pb_progress);
        mClipDrawable = (ClipDrawable) imageView.getDrawable();
        mLoadingView = findViewById(R.id.rl_bg);
        mTips.setText("正在初始化...");
        mRlTips =  findViewById(R.id.rl_tips);
        mRlPro =  findViewById(R.id.rl_progressbar);
        mRlAuditor =  findViewById(R.id.rl_auditor);
        resetLogo();
        initLoadingStatus();
    }

    private void resetLogo(){
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        // Ratios against a 1080 by 1920 design size; for example, a 1080x2340 screen gives wpr 1.0
        // and hpr about 1.219.
        float wpr = (float) w_screen / 1080;
        float hpr = (float) h_screen / 1920;
        float scale = 0;
        // 1.7777778 is 1920/1080. Screens at least that tall relative to their width scale by
        // width, others by height. For example, 1536x2048 has a ratio of 1.333, so scale =
        // 2048/1920 ≈ 1.067 and the logo width becomes (int)(1.067 * 961.875) = 1026.
        if ((float) h_screen / w_screen >= 1.7777778f) {
            scale = wpr;
        } else {
            scale = hpr;
        }
        ImageView logo = findViewById(R.id.icon);
        ViewGroup.LayoutParams lp = logo.getLayoutParams();
        // The logo's width, height and top offset are the design-space sizes multiplied by one
        // common scale, so the logo keeps its aspect ratio.
        lp.width = (int) (scale * 961.875f);
        lp.height =  (int) (scale * 664.875f);
        logo.setLayoutParams(lp);
        logo.setY(scale * 84.375f);
    }

    private void initLoadingStatus(){
        mLoadingView.setVisibility(View.VISIBLE);
        mRlTips.setVisibility(View.INVISIBLE);
        mRlPro.setVisibility(View.INVISIBLE);
        // Bounds for both the placeholder loop and the real progress mapping in onLoading.
        mClipStart = 186;
        mClipEnd = 9813;
        mClipDrawable.setLevel(mClipStart);
        mTimer = new Timer();
        // Each tick reads the current level and posts an update to the UI thread. A level at or
        // below mClipEnd grows by 200, otherwise it resets to mClipStart. From 186, the 49th tick
        // sets 9986, which exceeds 9813, so the 50th tick resets it, giving a loop of about five
        // seconds.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The level is read on the Timer thread, but the new value is set through
                // runOnUiThread because views may only be changed on the UI thread.
                final int level = mClipDrawable.getLevel();
                if (mClipDrawable.getLevel() <= mClipEnd) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mClipDrawable.setLevel(level + 200);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mClipDrawable.setLevel(mClipStart);
                        }
                    });
                }
            }
        }, 0, 100);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Forwards activity pause and resume to the engine.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from posting progress updates after the
        // activity is gone.
        super.onDestroy();
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and never reaches the default handling, which would finish the
        // activity; checkExit decides whether to quit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setExternalInterfaces() {
        // 设置从JS接收的事件
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Every message must be a JSON object with a "type" string. A parse error or a
                // missing "type" throws JSONException, which the catch at the end logs, and the
                // message is then dropped.
                Log.d("xxx", " message from egret: " + message);
                try {
                    JSONObject json = new JSONObject(message);
                    String type = json.getString("type");
                    // The page asks for platform details and gets back a message of the same type
                    // whose data holds the platform ID and bundle ID.
                    if (type.equals("game_platform")) {
                        JSONObject platformJson = new JSONObject();
                        platformJson.put("type", "game_platform");
                        JSONObject data = new JSONObject();
                        data.put("platform_id", PLATFORM_ID);
                        data.put("bundle_id", "com.brarilio.mxhdw.android");
                        platformJson.put("data", data);
                        sendMsgToEgret(platformJson.toString());
                    } else if (type.equals("game_start")) {
                        // The flag is set before the call so sendUserInfoToEgret can send
                        // immediately if the SDK login has already finished.
                        mJSGameStart = true;
                        sendUserInfoToEgret();
                    } else if (type.equals("network_error")) {
                        // Cancel stops the engine's game; confirm sends a "restart" message back
                        // to the page.
                        showLXDialog("提示", "无法连接到网络，是否重试？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                exitGame();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    JSONObject restartJson = new JSONObject();
                                    restartJson.put("type", "restart");
                                    sendMsgToEgret(restartJson.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (type.equals("convert_account")){
                        //转换账号
                    } else if (type.equals("create_role")) {
                        //创建角色
                    } else if (type.equals("join_qqgroup")) {
                        //加入QQ群
                    } else if (type.equals("pay")) {
                        //支付
                        JSONObject payInfo = json.getJSONObject("data");
                        // The "data" object is passed as is to the SDK payment call.
                        pay(payInfo);
                    } else if (type.equals("role_info")) {
                        //玩家信息
                    } else if (type.equals("share")) {
                        //分享
                    } else if (type.equals("im")) {
                        //IM
                    } else if (type.equals("sound")) {
                        //背景音乐开关
                    } else if (type.equals("set_data")) {
                        JSONObject data = json.getJSONObject("data");
                        String key = json.getString("key");
                        if (key.equals("gamestart")) {

                        }
                    } else if (type.equals("progress_res")) {
                        //加载资源进度
                        JSONObject data = json.getJSONObject("data");
                        // A missing "data" object throws JSONException above, so onLoading is
                        // reached only with a parsed object.
                        onLoading(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void pay(JSONObject data){
        // Only failures are reported to the user, as a short toast containing the SDK's tips text.
        LXGame.getInstance().pay(data, new LXGame.StatListener() {
            @Override
            public void onStat(LXGame.Stat stat, JSONObject result, String tips) {
                if (stat != LXGame.Stat.Success) {
                    Toast.makeText(MainActivity.this, "支付失败：" + tips, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 向H5传送数据
     */
    private void sendMsgToEgret (String data) {
        // Every message to the page goes through the single "sendToJS" interface as a JSON string.
        nativeAndroid.callExternalInterface("sendToJS", data);
    }

    private void sendUserInfoToEgret() {
        Log.d("xxx", " mUserInfo = " + (mUserInfo == null ? "null" : "***") + " mJSGameStart = " + mJSGameStart + " mSDKLogined = " + mSDKLogined);
        // Both flags must be set, and this method is called both on game_start and after each
        // successful login, so whichever event comes second triggers the send.
        if (mJSGameStart && mSDKLogined) {
            if (mUserInfo == null) {

                // With no user info the method returns without sending anything.
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("type", "user_info");
                json.put("data", mUserInfo);
            } catch (JSONException e) {
                Log.e("xxx", " sendUserInfoToEgret json " + e.toString());
                e.printStackTrace();
            }
            sendMsgToEgret(json.toString());
        }
    }

    /**
     * Android中的窗口
     */
    private void showLXDialog(String title, String message,
                              DialogInterface.OnClickListener cancelListener,
                              DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A button is added only for a non-null listener, so callers can pass null to get a
        // one-button dialog.
        if (cancelListener != null) {
            dialog.setNegativeButton("取消", cancelListener);
        }
        if (confirmListener != null) {
            dialog.setPositiveButton("确定", confirmListener);
        }
        // Not cancellable, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 加载资源进度
     */
    private void onLoading(JSONObject data) {
        // Percent stays 0 when "progress" is absent or unreadable, which puts the bar at
        // mClipStart.
        int percent = 0;
        if (data != null && data.has("progress")) {
            try {
                percent = data.getInt("progress");
            } catch (JSONException e) {
                Log.e("xxx", "资源加载进度 JSON 解析出错");
                e.printStackTrace();
            }
        }
        // The first real progress message stops the placeholder loop for good, so later levels
        // come only from this method.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        // Maps 0 to 100 onto the clip range; for example, 50 percent gives 186 + (int)(0.5 * 9627)
        // = 186 + 4813 = 4999.
        mClipDrawable.setLevel(mClipStart + (int) (percent / 100D * (mClipEnd - mClipStart)));
        if (percent >= 100) {
            mTips.setText("即将进入游戏");
            //保证显示完全
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            }, 500);
        } else {
            mTips.setText("正在加载游戏资源(" + percent + "%)");
        }
    }

    /**
     * 退出
     */
    private void exit() {
        // Stops the engine's game before finishing the activity.
        exitGame();
        finish();
    }

    private void exitGame() {
        nativeAndroid.exitGame();
    }

    /**
     * 初始化SDK
     */
    private void initSDK() {
        // The game ID and mIsOnline chosen in init are passed to the SDK here.
        LXGame.getInstance().init(this, mGameID, true, mIsOnline);
        mAccount = findViewById(R.id.edit_login_account);
        mPSD = findViewById(R.id.edit_login_psd);
        mLoginView = findViewById(R.id.rl_login);
        mRLScreenCap = findViewById(R.id.login_screen_cap);
        final Button loginBtn = findViewById(R.id.btn_login_start);
        final Button registerBtn = findViewById(R.id.btn_login_register);
        Button oneKeyBtn = findViewById(R.id.btn_login_onekey_play);

        // Button tags hold the panel mode: the login button's tag picks the action, and the
        // register button's tag picks which mode to switch to.
        loginBtn.setTag("do_login");
        registerBtn.setTag("to_register");
        // Switching to register mode relabels both buttons and flips their tags; the
        // "back_to_login" tag restores login mode.
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                if (tag.equals("to_register")) {
                    loginBtn.setText("完成注册");
                    loginBtn.setTag("do_register");
                    registerBtn.setText("已有账号");
                    registerBtn.setTag("back_to_login");
                } else if (tag.equals("back_to_login")) {
                    loginBtn.setText("开始游戏");
                    loginBtn.setTag("do_login");
                    registerBtn.setText("立即注册");
                    registerBtn.setTag("to_register");
                }
            }
        });
        // The same button sends either a login or a register request depending on its current tag.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                if (tag.equals("do_login")) {
                    doLogin("login");
                } else if (tag.equals("do_register")) {
                    doLogin("register");
                }
            }
        });
        oneKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oneKeyPlay();
            }
        });
        // Tapping empty space in the login panel hides the soft keyboard.
        mLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard(MainActivity.this);
            }
        });
        // Shows the login panel over the loading screen and hides tips, progress and auditor until
        // a login succeeds.
        showLogin();
    }

    /**
     * 显示登录部分
     */
    private void showLogin() {
        mRlAuditor.setVisibility(View.INVISIBLE);
        mRlTips.setVisibility(View.INVISIBLE);
        mRlPro.setVisibility(View.INVISIBLE);
        mLoginView.setVisibility(View.VISIBLE);
        // Previous credentials, saved by saveUserInfo, prefill the fields; absent keys give empty
        // text.
        SharedPreferences sp = getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        String account = sp.getString("account", "");
        String password = sp.getString("password", "");
        mAccount.setText(account);
        mPSD.setText(password);
    }

    /**
     * 关闭登录界面
     */
    private void dismissLogin() {
        // Reverses showLogin, revealing the loading tips and progress bar behind the panel.
        mRlAuditor.setVisibility(View.VISIBLE);
        mRlTips.setVisibility(View.VISIBLE);
        mRlPro.setVisibility(View.VISIBLE);
        mLoginView.setVisibility(View.INVISIBLE);
    }

    /**
     * 执行登录
     */
    private void doLogin(String type) {
        closeKeyboard(MainActivity.this);
        // The panel is disabled while the request is pending and re-enabled either on the
        // empty-field check below or at the start of each callback.
        mLoginView.setEnabled(false);
        final String account = mAccount.getText().toString().trim();
        final String psd = mPSD.getText().toString().trim();
        // Values are trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(psd)) {
            Toast.makeText(MainActivity.this, "账号或密码不能为空！", Toast.LENGTH_SHORT).show();
            mLoginView.setEnabled(true);
            return;
        }
        if (type.equals("login")) {
            LXGame.getInstance().login(account, psd, new LXGame.StatListener() {
                @Override
                public void onStat(LXGame.Stat stat, JSONObject userInfo, String tips) {
                    mLoginView.setEnabled(true);
                    if (stat == LXGame.Stat.Success) {
                        // On success the credentials are saved, the panel is hidden, and the user
                        // info is stored before the flag is set, so sendUserInfoToEgret finds
                        // both.
                        saveUserInfo(account, psd);
                        dismissLogin();
                        mUserInfo = userInfo;
                        mSDKLogined = true;
                        sendUserInfoToEgret();       //登录成功向H5发送用户信息
                    } else {
                        Toast.makeText(MainActivity.this, "登录失败：" + tips, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            LXGame.getInstance().register(account, psd, new LXGame.StatListener() {
                @Override
                public void onStat(LXGame.Stat stat, JSONObject userInfo, String tips) {
                    mLoginView.setEnabled(true);
                    if (stat == LXGame.Stat.Success) {
                        saveUserInfo(account, psd);
                        dismissLogin();
                        mUserInfo = userInfo;
                        mSDKLogined = true;
                        sendUserInfoToEgret();
                    } else {
                        Toast.makeText(MainActivity.this, "注册失败：" + tips, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * 开始一键游戏
     */
    private void oneKeyPlay() {
        // The panel stays disabled until delayDismissScreenCap re-enables it after the screenshot
        // animation.
        mLoginView.setEnabled(false);
        LXGame.getInstance().oneKeyPlay(new LXGame.StatListener() {
            @Override
            public void onStat(LXGame.Stat stat, JSONObject userInfo, String tips) {
                if (stat == LXGame.Stat.Success) {       //登录成功
                    // If the animation is still running, delayDismissScreenCap hides the panel
                    // later because mSDKLogined will be true by then.
                    if (mAniFinished) {
                        dismissLogin();
                    }
                    mUserInfo = userInfo;                //保存用户信息
                    mSDKLogined = true;
                    sendUserInfoToEgret();               //登录成功向H5发送用户信息
                } else {
                    Toast.makeText(MainActivity.this, "一键试玩失败：" + tips, Toast.LENGTH_SHORT).show();
                }

            }
        }, new LXGame.UserListener() {
            @Override
            public void onCreate(String account, String password) {
                // Called by the SDK with the new credentials; they are shown in the fields before
                // capture so they appear in the screenshot.
                screenCapture(account, password);                   //截屏  传递登录信息
                saveUserInfo(account, password);                    //记录帐号密码
            }
        });
    }

    /**
     * 执行截屏
     */
    private void screenCapture(String account, String password) {
        mAccount.setText(account);
        mPSD.setText(password);
        // The visible-password input type shows the password as plain text in the captured screen.
        mPSD.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // A null bitmap skips the preview and animation and only shows a failure toast.
        Bitmap bitmap = ScreenCaptureUtil.getInstance().getScreen(this);
        if (bitmap != null) {
            ImageView img = findViewById(R.id.login_screen_cap_img);
            mRLScreenCap.setVisibility(View.VISIBLE);
            img.setImageBitmap(bitmap);
            Animation ani = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleanimation);
            // Fill-after keeps the end state of the scale animation on screen until the overlay is
            // hidden.
            ani.setFillAfter(true);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag is set before the delayed hide is scheduled, so a one-key success
                    // arriving afterwards hides the panel directly.
                    mAniFinished = true;
                    delayDismissScreenCap();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mRLScreenCap.startAnimation(ani);
            Toast.makeText(MainActivity.this, "账号密码已截图保存在系统相册中", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, "账号密码截屏失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 延迟隐藏截屏
     */
    private void delayDismissScreenCap() {
        // Waits 1500 ms after the animation ends, then updates views on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoginView.setEnabled(true);
                        mRLScreenCap.setVisibility(View.GONE);
                        // The login panel is hidden only if the one-key login has already
                        // succeeded; otherwise the success callback hides it.
                        if (mSDKLogined) {
                            dismissLogin();
                        }
                    }
                });
            }
        }, 1500);
    }

    /**
     * 保存用户帐号密码
     */
    private void saveUserInfo(String account, String password) {
        // Both values go under the same preferences file that showLogin reads; apply writes them
        // asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit();
        editor.putString("account", account);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * 隐藏键盘
     */
    private void closeKeyboard(Activity activity) {
        // Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void checkExit() {
        long now = System.currentTimeMillis();
        // A second press within 2000 ms of the hinted press exits; for example, presses at 10000
        // and 11500 exit, while a press at 12500 only shows the hint again and resets the time.
        if (now - mPreTime > 2000) {
            Toast.makeText(MainActivity.this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
            mPreTime = now;
        } else {
            exit();
        }
    }
}
