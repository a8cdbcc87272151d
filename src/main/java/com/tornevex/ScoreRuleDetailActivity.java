/*
 * Shows one of two help texts, chosen by the "intent_type" extra, with a title to match, and
 * closes when the back image is tapped.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ScoreRuleDetailActivity extends Activity {
	/**
	 * 返回按钮
	 */
	private ImageView btn_back;
private TextView scorerule_title_txt,score_ranking_txt;
private Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scoredetailrule);
		setViews();
		setOnListener();
	}
	
	private void setViews(){
		btn_back = (ImageView) findViewById(R.id.btn_backTo);
		score_ranking_txt = (TextView) findViewById(R.id.score_ranking_txt);
		scorerule_title_txt = (TextView) findViewById(R.id.scorerule_title_txt) ;
		bundle = getIntent().getExtras();
		// 0, which getInt also returns when the key is absent, selects the score rules; any other
		// value shows the ranking help.
		if (bundle.getInt("intent_type")==0){
			scorerule_title_txt.setText("积分细则");
			score_ranking_txt.setText(R.string.score_rule_str);
		}else{
			scorerule_title_txt.setText("排行榜帮助");
			score_ranking_txt.setText(R.string.ranking_help_str);
		}
	}
	
	private void setOnListener(){
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScoreRuleDetailActivity.this.finish();
			}
		});
	}
}
