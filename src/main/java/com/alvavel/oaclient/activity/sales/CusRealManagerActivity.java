/*
 * Entry screen of the sales module. It loads this month's statistics with a GET carrying the
 * session key, and offers six rows leading to the action feed, customers, contacts, chances,
 * orders and products. Each row opens its screen and then finishes this one. The top bar's back
 * button is handled by CrmBackClickListener. The back key and goBack both return to the main
 * screen.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.activity.MainActivity;
import com.alvavel.oaclient.http.HttpUtil;
import com.alvavel.oaclient.ui.widget.CircleChart02View;
import com.alvavel.oaclient.util.Global;

public class CusRealManagerActivity extends BaseActivity{
    
	 /**用来布局的RelativeLayout**/
    private RelativeLayout infoLayout;//动态列表
    private RelativeLayout customerLayout; //客户
    private RelativeLayout contactLayout; //联系人
    private RelativeLayout chanceLayout; //机会
    private RelativeLayout orderLayout; //订单
    private RelativeLayout productLayout; //产品
    
    private TopBar topBar; //标题栏
    private ImageButton leftButton; //返回键
    CircleChart02View chart;//图表
    
    TextView dealText;
    TextView backText;
    
 	/**初始化函数**/
    private void initViews(View contentView) {
    	infoLayout = (RelativeLayout) contentView.findViewById(R.id.crm_info);
  		customerLayout = (RelativeLayout) contentView.findViewById(R.id.crm_customer_linear);
  		contactLayout = (RelativeLayout) contentView.findViewById(R.id.crm_contact_linear);
  		chanceLayout = (RelativeLayout) contentView.findViewById(R.id.crm_chance_linear);
  		orderLayout = (RelativeLayout) contentView.findViewById(R.id.crm_order_linear);
  		productLayout = (RelativeLayout) contentView.findViewById(R.id.crm_product_linear);
  		chart = (CircleChart02View)contentView.findViewById(R.id.circle_view);
  		
  		dealText = (TextView)contentView.findViewById(R.id.month_deal);
  		backText = (TextView)contentView.findViewById(R.id.month_back);
    	
  		topBar = (TopBar) contentView.findViewById(R.id.topbar_crm);
    	leftButton = topBar.getLeftBtn(); 
  	}
    
    private void setListeners() {
	    // The back button has its own listener, so its clicks never reach onClick below.
	    leftButton.setOnClickListener(new CrmBackClickListener(this));
   		customerLayout.setOnClickListener(this);
   		contactLayout.setOnClickListener(this);
   		chanceLayout.setOnClickListener(this);
   		orderLayout.setOnClickListener(this);
   		productLayout.setOnClickListener(this);
   		infoLayout.setOnClickListener(this);
   	}
    
    
    
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm, null);
		this.initViews(contentView);
		// Runs after initViews, so the views already exist when MonthStatisCallback receives this
		// activity.
		this.loadMonthStatis();
		this.setListeners();
		return contentView;
	}
	
	public void loadMonthStatis() {
		String url = Global.getRootUrl(this) + "/public/android/sales/monthStatis";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("skey", Global.getSkey(this));
		// A GET, unlike the post used by the other screens' requests here.
		HttpUtil.get(url, params, new MonthStatisCallback(this));
	}
	
    /**
     * 返回主界面
     */
    public void goBack() {
		Intent customerMainIntent = new Intent(this, MainActivity.class);
        startActivity(customerMainIntent);
        finish();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Rows are told apart by view id. Any other id leaves intent null, and the click does
		// nothing.
		switch(v.getId()) {
		case R.id.crm_info:
    		intent = new Intent(this, CrmActionActivity.class);
    		break;
		case R.id.crm_customer_linear:		
			intent = new Intent(this, CrmCustomerActivity.class);
			break;
		case R.id.crm_contact_linear:
			intent = new Intent(this, CrmContactActivity.class);
			break;
		case R.id.crm_chance_linear:
			intent = new Intent(this, CrmChanceActivity.class);
			break;
		case R.id.crm_order_linear:
			intent = new Intent(this, CrmOrderActivity.class);
			break;
		case R.id.crm_product_linear:
			intent = new Intent(this, CrmProductActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
			// This screen is finished after the launch, so it does not stay beneath the opened
			// one.
			finish();
		}
	}
	
	
	   /**按返回键时返回主界面**/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Goes to MainActivity and finishes this screen, then still forwards the key to the base
        // handler.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
   			 // 返回
			 goBack();
    	}
	    return super.onKeyDown(keyCode, event);
	}
}
