/*
 * Shows one sales product. It reads the product id from the launching intent, finds its views and
 * posts that id with the session key to the product detail endpoint, passing the reply to
 * ProductDetailCallback. Two controls lead elsewhere by tag: tag 1 on the detail button opens the
 * editable "sales_product_info" form, and tag 2 on the attachment row opens that record's
 * attachments. Both finish this screen. Leaving by the top bar or the back key goes to the product
 * list.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.bean.sales.Product;
import com.alvavel.oaclient.http.HttpUtil;
import com.alvavel.oaclient.util.Constants;
import com.alvavel.oaclient.util.Global;

public class CrmProductDetailActivity extends BaseActivity {

	/**顶部工具栏**/
	private TopBar topBar; //标题栏
	private ImageButton leftButton; //返回键
	
	
	/**
	 * Read from the "proId" extra, and 0 when the extra is absent. The detail request and both
	 * launched screens use this value.
	 */
	private long proId; //产品ID
	private LinearLayout attLayout; //附件
	
	Product product;
	TextView productNameView;
	
	private ImageButton detailButton; //明细按钮
	TextView attCountView; //附件数量
	
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_product_detail, null);
		Intent intent = getIntent();
		proId = intent.getLongExtra("proId", 0);
		// Views must be found before setListeners, which calls methods on attLayout, detailButton
		// and leftButton.
		findViewById(contentView);
		setListeners();
		
		loadProductDetail();
        
		return contentView;
	}

	public void setListeners() {
		attLayout.setOnClickListener(this);
		attLayout.setTag(2);
		
		detailButton.setOnClickListener(this);
		detailButton.setOnClickListener(this);
		
		leftButton.setOnClickListener(new ProductBackClickListener(this));
	}
	
	public void loadProductDetail() {
		String url = Global.getRootUrl(this) + "/public/android/sales/productDetail";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("skey", Global.getSkey(this));
        // The id is sent as its decimal text, so 42 becomes "42".
        params.put("proId", String.valueOf(proId));
        HttpUtil.post(url, params, new ProductDetailCallback(this));
    }
	
	/**
     * 返回产品列表
     */
    public void goBack() {
		Intent customerMainIntent = new Intent(this, CrmProductActivity.class);
        startActivity(customerMainIntent);
        finish();
	}
	
    public void findViewById(View contentView) {
    	topBar = (TopBar) contentView.findViewById(R.id.topbar_product_detail);
    	leftButton = topBar.getLeftBtn();
    	
    	productNameView = (TextView) contentView.findViewById(R.id.product_name);
    	
    	detailButton = (ImageButton) contentView.findViewById(R.id.product_detail);
    	detailButton.setTag(1);
    	
    	attCountView = (TextView) contentView.findViewById(R.id.pro_att_count);
    	attLayout = (LinearLayout) contentView.findViewById(R.id.pro_linear_att);
    }
    
    @Override
    public void onClick(View v) {
    	Intent intent = null;
    	
    	// The branch is chosen by the view tag, not its id: findViewById tags the detail button 1
    	// and setListeners tags the attachment row 2.
    	switch ((Integer)v.getTag()) {
    	case 1:
    		intent = new Intent(this, ModuleInitActivity.class);
    		Bundle bundle1 = new Bundle();
    		// The form screen receives the record id under "id", with "id_name" giving the key
    		// name proId and operation set to the edit flag.
    		bundle1.putLong("id", proId);
    		bundle1.putString("formCode", "sales_product_info");
    		bundle1.putInt("operation", Constants.EDIT_MOUDLE_FLAG);
    		bundle1.putString("title", getResources().getString(R.string.crm_product_detail));
    		bundle1.putString("id_name", "proId");
    		intent.putExtras(bundle1);
    		startActivity(intent);
    		finish();
    		break;
    	case 2:
    		// Uses the same record keys as the form branch, but passes them as plain extras
    		// instead of a Bundle.
    		intent = new Intent(this, VisualAttachActivity.class);
    		intent.putExtra("id", proId);
    		intent.putExtra("formCode", "sales_product_info");
    		intent.putExtra("id_name", "proId");
    		startActivity(intent);
    		finish();
    		break;
    	default:
    		break;
    	}
        super.onClick(v);
    }

    /**按返回键时返回产品列表**/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key reopens the product list and finishes this screen, and the event is still
        // passed on to the base handler.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                goBack();
    	}
	    return super.onKeyDown(keyCode, event);
	}
}
