/*
 * Shows one product's name and attachment count, fetched by the id passed as "proId", and links to
 * its full form and its attachments. getView reads the id, binds the views, sets listeners and
 * starts the request, whose response fills productNameTv and attTv. Both clickable views share
 * onClick, which tells them apart by the Integer tag set on each. Each way out passes productId
 * with form code "sales_product_info" and id name "proId", then finishes this screen.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Product;

import org.json.JSONObject;

public class CrmProductDetailActivity extends BaseActivity {

	private TopBar topbar_product_detail;
	private Button leftBtn;
	private TextView productNameTv;
	private TextView attTv;
	private ImageButton productDetail;
	private LinearLayout att_linear;
	/**
	 * Falls back to 0 when the "proId" extra is absent, and is sent as is.
	 */
	private long productId;
	private Product product;

	
	@Override
	public View getView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_product_detail, null);
		Intent intent = getIntent();
		productId = intent.getLongExtra("proId", 0);
		
		// Must run before setListener, which uses att_linear, productDetail and leftBtn, and
		// before the response writes to the text views.
		findViewById(contentView);
		setListener();
		initDate();
		return contentView;
	}
	public void setListener() {
		
		att_linear.setOnClickListener(this);
		// onClick casts this tag to Integer; the detail button gets its tag 1 in findViewById.
		att_linear.setTag(2);
		productDetail.setOnClickListener(this);
		productDetail.setOnClickListener(this);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});
		
	}
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("proId", String.valueOf(productId));
		String url = MethodUtil.readWebUrl(this) + "/public/android/sales/productDetail";
		// GET request with the id sent as a string under "proId".
		HttpUtil.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject data) {
				try {
					if (data != null) {
						if (!data.isNull("res")) {
							int res = data.getInt("res");
							if (res == 0) {

								JSONObject jsonObjcect = data.getJSONObject("result");
								Gson gson = new Gson();
								// The whole Product is kept, but only its name is shown.
								product = gson.fromJson(jsonObjcect.getJSONObject("product").toString(), Product.class);
								
								productNameTv.setText(product.getProName());
								// The attachment count comes from the result object, beside the
								// product rather than inside it.
								int count = jsonObjcect.getInt("attachCount");
								attTv.setText(String.valueOf(count));
							}
						}
					}
				} catch (Exception e) {
					// Errors are only logged; a non-zero res also shows nothing.
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable arg2) {
				Toast.makeText(CrmProductDetailActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	}

	public void findViewById(View contentView) {
		topbar_product_detail = (TopBar) contentView.findViewById(R.id.topbar_product_detail);
		leftBtn = topbar_product_detail.getLeftBtn();
		
		productNameTv = (TextView) contentView.findViewById(R.id.product_name);
		productDetail = (ImageButton) contentView.findViewById(R.id.product_detail);
		productDetail.setTag(1);
		attTv = (TextView) contentView.findViewById(R.id.pro_att_count);
		att_linear = (LinearLayout) contentView.findViewById(R.id.pro_linear_att);
	}
	/**
	 * Starts the list screen again instead of returning to an earlier one, so the list loads anew.
	 */
	public void backAction(){
		Intent intent = new Intent(this, CrmProductActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		// tag 1: product detail button, tag 2: attachment row
		int flag = (Integer)v.getTag();
		switch(flag) {
		case 1:
			Intent intent = new Intent(this, ModuleInitActivity.class);
			Bundle bundle = new Bundle();
			// ModuleInitActivity receives the id, form code, Constant.SEE operation, a title
			// string and the id field name in one Bundle.
			bundle.putLong("id", productId);
			bundle.putString("formCode", "sales_product_info");
			bundle.putInt("operation", Constant.SEE);
			bundle.putString("title", getResources().getString(R.string.crm_product_detail));
			bundle.putString("id_name", "proId");
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		    
			break;
		case 2:
			Intent intent2 = new Intent(this, VisualAttachActivity.class);
			// The attachment screen gets the same id, form code and id name as plain extras.
			intent2.putExtra("id", productId);
			intent2.putExtra("formCode", "sales_product_info");
			intent2.putExtra("id_name", "proId");
			startActivity(intent2);
			finish();
			break;
		}
		
		super.onClick(v);
	}
	
}
