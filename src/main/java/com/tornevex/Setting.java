/*
 * Drives the settings screen. On create it reads the login state, the push switch, the push time
 * and the image-display flag from one private preferences file, and sets each row to match. It
 * then wires click handlers that open other screens, toggle preferences, share a text or log out.
 * While the screen is shown, the push switch and time live in isOpen, hour and minute: toggling
 * starts or stops msgservice, and onPause writes all three back. Sharing first shows a score-rule
 * dialog unless a skip flag, held both in BaseApp and in the preference score_rule_dialog, is set.
 */
package com.tornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drarilor.Method;
import com.solsalio.View.ListCurtainActivity;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.tornevex.app.BaseApp;
import com.tornevex.service.msgservice;
import com.manager.City;
import com.manager.CommonAccount;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

/**
 * 设置页面
 */
public class Setting extends Activity {

    /**
     * Name of the private preferences file that holds the push switch, push time, image flag and
     * score-dialog flag; it is public, so other classes can open the same file by this name.
     */
    public static final String PREF = "HUASUAN_RPEF";
    /**
     * Key of the boolean push switch; it is read with default false, so with nothing stored the
     * switch starts off and the time row is hidden.
     */
    public static final String PREF_SWITCH = "OPEN";
    /**
     * Key of the stored push hour; it is read with default 9, which with the minute default of 0
     * gives 9:00.
     */
    private static final String PREF_HOUR = "HOUR";
    private static final String PREF_MINUTE = "MINUTE";
    private ImageView btnSynchronous; // 同步
    private SharedPreferences prefsSwitch;
    /**
     * In-memory copy of the push switch; the switch row flips it and onPause persists it.
     */
    private boolean isOpen;
    /**
     * Push hour and minute as reported by the time picker (hour 0-23); they are kept in memory and
     * only saved in onPause.
     */
    private int hour;
    private int minute;
    private RelativeLayout timeset;
    private RelativeLayout set_show_image_layout;
    private CheckBox set_show_image;
    /**
     * Second handle on the same preferences file as prefsSwitch, used only for the
     * score_rule_dialog flag.
     */
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 开启用户反馈推送通知
        UMFeedbackService.enableNewReplyNotification(Setting.this,
                NotificationType.AlertDialog);
        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        setContentView(R.layout.setting);
        // Same file as PREF.
        sp = getSharedPreferences("HUASUAN_RPEF", MODE_PRIVATE);
        // Copies the stored skip flag into BaseApp before the listeners are wired, so the share
        // handler reads the current value; a missing key counts as false, which means the dialog
        // is shown.
        BaseApp.setScoreRuleDialogShow(sp.getBoolean("score_rule_dialog", false));
        // initView has to run first, because setOnlistener uses timeset, set_show_image and
        // btnSynchronous, which initView assigns.
        initView();
        setOnlistener();
    }

    /**
     * Loads the stored values into fields and makes each row match them: the login labels and
     * nickname row, the switch image and time row, the image checkbox and the current city name.
     */
    private void initView() {
        timeset = (RelativeLayout) findViewById(R.id.timeset);
        prefsSwitch = getSharedPreferences(PREF, MODE_PRIVATE);
        isOpen = prefsSwitch.getBoolean(PREF_SWITCH, false);
        hour = prefsSwitch.getInt(PREF_HOUR, 9);
        minute = prefsSwitch.getInt(PREF_MINUTE, 0);
        // onRestart repeats this block to refresh after login or logout elsewhere.
        if (CommonAccount.getInstance().isStatus()) {
            ((TextView) findViewById(R.id.state_text)).setText("已登录");
            ((TextView) findViewById(R.id.tv_nickname)).setText(CommonAccount
                    .getInstance().getName());
            findViewById(R.id.btn_log).setBackgroundResource(
                    R.drawable.btn_logout);
            findViewById(R.id.nickname).setVisibility(View.VISIBLE);
            findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.state_text)).setText("未登录");
            findViewById(R.id.btn_log)
                    .setBackgroundResource(R.drawable.btn_login);
            findViewById(R.id.nickname).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
        }
        // With the switch on, the time row and its divider are shown and the label shows the
        // stored time, so hour 9 and minute 0 give 9:00; with the switch off, both are hidden.
        if (isOpen) {
            findViewById(R.id.iv_switch).setBackgroundResource(
                    R.drawable.btn_switch_open);
            timeset.setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.timeset_text))
                    .setText(formate(hour, minute));
        } else {
            findViewById(R.id.iv_switch).setBackgroundResource(
                    R.drawable.btn_switch_close);
            timeset.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }
        set_show_image = (CheckBox) findViewById(R.id.set_show_image);
        // Images are shown unless the stored string is exactly "false"; a missing key reads as the
        // empty string and so counts as on.
        if(!"false".equals(prefsSwitch.getString("show_image", ""))){
        	set_show_image.setChecked(true);
        }else{
        	set_show_image.setChecked(false);
        }
        
        
        // 显示当前选中的城市
        TextView tv_selected_city = (TextView) findViewById(R.id.tv_selected_city);
        tv_selected_city.setText(City.getInstance().getName());
        // 同步
        btnSynchronous = (ImageView) findViewById(R.id.btnSynchronous);
    }

    /**
     * Attaches every listener and needs the fields that initView has set. Each handler reads live
     * state such as CommonAccount at click time rather than a value cached at setup.
     */
    private void setOnlistener() {
        // 同步/帐号
        btnSynchronous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users go to the sync screen; anyone else goes to the login screen.
                if (CommonAccount.getInstance().isStatus()) {
                    Intent intent = new Intent(Setting.this,
                            SynchActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Setting.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 关于
        RelativeLayout btn_about = (RelativeLayout) findViewById(R.id.about);
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Setting.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // 应用交换
        RelativeLayout btn_exchange = (RelativeLayout) findViewById(R.id.appexchange);
        btn_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Setting.this, ListCurtainActivity.class);
                startActivity(i);
            }
        });

        // 意见反馈
        RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.feedback);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMFeedbackService.openUmengFeedbackSDK(Setting.this);
            }
        });

        // 分享
        RelativeLayout share_software = (RelativeLayout) findViewById(R.id.share_software);
        share_software.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The score-rule dialog appears only while the skip flag is false. Its positive
				// button then sends the same share as the else branch, so both paths end in the
				// same chooser.
				if (!BaseApp.isScoreRuleDialogShow()) {
					AlertDialog.Builder diaog = BaseApp.showScoreDetailDialog(
							Setting.this, "");
					diaog.setIcon(R.drawable.score_balance5);
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View textEntryView = inflater.inflate(
							R.layout.scoreruledialog, null);
					((TextView) (textEntryView.findViewById(R.id.scoreRuleTxt)))
							.setText(R.string.score_rule_shareSoftware);
					// The checkbox and the label beside it both set the skip flag. Each change is
					// committed to sp and copied to BaseApp at once, so it holds even if the
					// dialog is closed without pressing the button.
					final CheckBox ck_show = (CheckBox) textEntryView
							.findViewById(R.id.score_rule_check);
					ck_show
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										sp.edit().putBoolean("score_rule_dialog",
												true).commit();
										BaseApp.setScoreRuleDialogShow(true);
									} else {
										sp.edit().putBoolean("score_rule_dialog",
												false).commit();
										BaseApp.setScoreRuleDialogShow(false);
									}
								}
							});
					TextView show_text = (TextView) textEntryView
							.findViewById(R.id.score_rule_show);
					// Tapping the label flips the checkbox. setChecked also fires the checkbox
					// listener above, so the flag is written a second time with the same value.
					show_text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!ck_show.isChecked()) {
								ck_show.setChecked(true);
								BaseApp.setScoreRuleDialogShow(true);
								sp.edit()
										.putBoolean("score_rule_dialog", true)
										.commit();
							} else {
								ck_show.setChecked(false);
								BaseApp.setScoreRuleDialogShow(false);
								sp.edit()
										.putBoolean("score_rule_dialog", false)
										.commit();
							}
						}
					});
					diaog.setView(textEntryView);

					// This button dismisses the dialog and goes straight on to the share chooser.
					diaog.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// 分享
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT,
											"好消息！");
									// A null account id becomes an empty string, so the shared
									// text ends right after the query parameter instead of
									// carrying the word null.
									String userId = CommonAccount.getInstance()
											.getId();
									StringBuffer bs = new StringBuffer();
									bs
											.append("我发现乐省钱手机客户端很不错，可以轻松搜索周围餐饮和生活服务信息，还有精品团购和超值折扣券哦，你也快去试试吧！http://www2.share.example/3g/client.php?r=");
									if (null == userId)
										userId = "";
									bs.append(userId);
									intent.putExtra(Intent.EXTRA_TEXT, bs
											.toString());
									startActivity(Intent.createChooser(
											intent, getTitle()));
								}
							});
					diaog.create().show();
				}else {
					// 分享
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "好消息！");
					String userId = CommonAccount.getInstance().getId();
					StringBuffer bs = new StringBuffer();
					bs
							.append("我发现乐省钱手机客户端很不错，可以轻松搜索周围餐饮和生活服务信息，还有精品团购和超值折扣券哦，你也快去试试吧！http://www2.share.example/3g/client.php?r=");
					if (null == userId)
						userId = "";
					bs.append(userId);
					intent.putExtra(Intent.EXTRA_TEXT, bs.toString());
					startActivity(Intent.createChooser(intent, getTitle()));
				}
            }
        });
        // 积分详情
        RelativeLayout scroeDetail = (RelativeLayout)findViewById(R.id.scoreDetail);
        scroeDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,ScoreRuleDetailActivity.class);
				intent.putExtra("intent_type", 0);
				startActivity(intent);
			}
		});
        // 切换城市
        RelativeLayout city_change_layout = (RelativeLayout) findViewById(R.id.city_change_layout);
        // 跳转到切换城市界面(Cityswitch)
        city_change_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Passes the current city name and the location flag from BaseApp to the city
                // picker.
                b.putString("city", BaseApp.getCity());
                b.putBoolean("location", BaseApp.isLoc());
                Intent i = new Intent(Setting.this, Cityswitch.class);
                i.putExtras(b);
                startActivity(i);
                // This screen is finished after the picker starts, so Back from the picker does
                // not return to this instance and its old city label.
                finish();
            }
        });
        // Persists the image flag as the strings "true" or "false" whenever the box changes;
        // initView reads it back by string comparison.
        set_show_image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(set_show_image.isChecked()){
					prefsSwitch.edit().putString("show_image", "true").commit();
				}else{
					prefsSwitch.edit().putString("show_image", "false").commit();
				}
			}
		});
        set_show_image_layout = (RelativeLayout)findViewById(R.id.set_show_image_layout);
        // The whole row toggles the box. setChecked also triggers the listener above, so the same
        // value is committed twice.
        set_show_image_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!set_show_image.isChecked()){
					set_show_image.setChecked(true);
					prefsSwitch.edit().putString("show_image", "true").commit();
				}else{
					set_show_image.setChecked(false);
					prefsSwitch.edit().putString("show_image", "false").commit();
				}
			}
		});

        // 登录/注销
        ImageButton i = (ImageButton) findViewById(R.id.btn_log);
        // When logged in, this offers two ways out: the positive button deletes stored accounts
        // and then logs out, and the negative one only logs out. In both cases the labels and
        // nickname row are reset only if logout returns true. When logged out, it opens the login
        // screen.
        i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonAccount.getInstance().isStatus()) {
                    new AlertDialog.Builder(Setting.this)
                            .setIcon(R.drawable.exit)
                            .setTitle("是否同时删除本地账户？")
                            .setPositiveButton("删除",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Accounts are deleted before logout is tried, so they
                                            // are removed even if logout then returns false.
                                            Method.getInstance().delAccounts();
                                            boolean b = Method.getInstance()
                                                    .logout();
                                            if (b) {
                                                ((TextView) findViewById(R.id.state_text))
                                                        .setText("未登录");
                                                findViewById(R.id.btn_log)
                                                        .setBackgroundResource(
                                                                R.drawable.btn_login);
                                                findViewById(R.id.line2)
                                                        .setVisibility(View.GONE);
                                                findViewById(R.id.nickname)
                                                        .setVisibility(View.GONE);
                                            }
                                        }
                                    }).setNegativeButton("注销",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    boolean b = Method.getInstance().logout();
                                    if (b) {
                                        ((TextView) findViewById(R.id.state_text))
                                                .setText("未登录");
                                        findViewById(R.id.btn_log)
                                                .setBackgroundResource(
                                                        R.drawable.btn_login);
                                        findViewById(R.id.nickname)
                                                .setVisibility(View.GONE);
                                        findViewById(R.id.line2).setVisibility(
                                                View.GONE);
                                    }
                                }
                            }).show();
                } else {
                    Intent intent = new Intent(Setting.this,
                            LoginActivity.class);
                    startActivity(intent);
                }

            }
        });

        // 设置消息推送时间
        timeset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a 24-hour picker preset to 9:00; the chosen value arrives in
                // mTimeSetListener.
                new TimePickerDialog(Setting.this, mTimeSetListener, 9, 0,
                        true).show();
            }
        });
        // 设置消息推送开关
        RelativeLayout swi = (RelativeLayout) findViewById(R.id.rl_switch);
        swi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggling changes the in-memory flag and starts or stops msgservice; switching off
                // keeps OPEN at once.
                if (isOpen) {
                    // Switching off hides the time row and its divider along with the switch
                    // image, then stops msgservice.
                    isOpen = false;
                    v.findViewById(R.id.iv_switch).setBackgroundResource(
                            R.drawable.btn_switch_close);
                    timeset.setVisibility(View.GONE);
                    findViewById(R.id.line).setVisibility(View.GONE);
                    prefsSwitch.edit().putBoolean(PREF_SWITCH, false).commit();
                    stopService(new Intent(Setting.this, msgservice.class));
                } else {
                    // Switching on only changes memory and starts msgservice; the true value
                    // reaches the preferences in onPause.
                    isOpen = true;
                    v.findViewById(R.id.iv_switch).setBackgroundResource(
                            R.drawable.btn_switch_open);
                    timeset.setVisibility(View.VISIBLE);
                    findViewById(R.id.line).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.timeset_text))
                            .setText(formate(hour, minute));
                    startService(new Intent(Setting.this, msgservice.class));
                }
            }
        });
        // 新功能提示
        RelativeLayout newfeatrue = (RelativeLayout) findViewById(R.id.newfeature);
        newfeatrue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Setting.this, NewFeature.class);
                startActivity(i);

            }
        });
    }

    // 设置定时器监听
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Stores the picked time in the fields and relabels the row, so picking 7 and 5 shows
        // 7:05; nothing is written until onPause.
        public void onTimeSet(TimePicker view, int h, int m) {
            hour = h;
            minute = m;
            ((TextView) findViewById(R.id.timeset_text))
                    .setText(formate(hour, minute));
        }
    };

    @Override
    public void onStart() {
        // Refreshes the nickname label each time the screen becomes visible, whatever the login
        // state.
        super.onStart();
        ((TextView) findViewById(R.id.tv_nickname)).setText(CommonAccount.getInstance().getName());
    }

    // 暂停时把推送开关和推送时间保存到SharedPreferences当中
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);// 友盟统计
        // Stores the switch and time; commit writes before returning.
        prefsSwitch.edit().putBoolean(PREF_SWITCH, isOpen).putInt(PREF_HOUR,
                hour).putInt(PREF_MINUTE, minute).commit();
    }

    /**
     * Builds an H:MM label. The minute is padded to two digits but the hour is not, so 9 and 5
     * give 9:05, and 14 and 30 give 14:30.
     */
    protected String formate(int h, int m) {
        String time = ""; // 获取自定义时间的字符串
        if (m < 10) {
            time = String.valueOf(h) + ":0" + String.valueOf(m);
        } else {
            time = String.valueOf(h) + ":" + String.valueOf(m);
        }
        return time;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);// 友盟统计
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (CommonAccount.getInstance().isStatus()) {
            ((TextView) findViewById(R.id.state_text)).setText("已登录");
            ((TextView) findViewById(R.id.tv_nickname)).setText(CommonAccount
                    .getInstance().getName());
            findViewById(R.id.btn_log).setBackgroundResource(
                    R.drawable.btn_logout);
            findViewById(R.id.nickname).setVisibility(View.VISIBLE);
            findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.state_text)).setText("未登录");
            findViewById(R.id.btn_log)
                    .setBackgroundResource(R.drawable.btn_login);
            findViewById(R.id.nickname).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
        }
    }
}
