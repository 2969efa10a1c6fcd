/*
 * Chooses which workflow page a shared web-view screen loads, based on the int extra flowType, and
 * sets a matching title. loadUrlStr maps flowType 1 to 6 to a page path and title, then joins the
 * path to the stored base address with the session key. For types 4 and 5 it adds more query
 * fields. The other three overrides give the layout, top bar and WebView ids that the base class
 * uses.
 */
package com.alvavel.oaclient.activity.flow;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseWebViewActivity;

public class FlowWebviewActivity extends BaseWebViewActivity {

	@Override
	public String loadUrlStr() {
		
		// A missing flowType defaults to 1. A value outside 1 to 6 leaves uri empty and the title
		// unchanged, so the address becomes "B/skey=K".
		int flowType = getIntent().getIntExtra("flowType", 1);
		
		String uri = "";
		// Types 4 and 5 share this page and differ only in the query fields added below.
		String str = "weixin/flow/flow_dispose.jsp?";
		switch (flowType) {
		case 1: // 我的流程-参与的流程
			uri = "weixin/flow/flow_attend.jsp?";
			titleTv.setText("我的流程");
			break;
		case 2: // 发起流程
			uri = "weixin/flow/flow_initiate.jsp?";
			titleTv.setText("发起流程");
			break;
		case 3: // 待办流程
			uri = "weixin/flow/flow_doing_or_return.jsp?";
			titleTv.setText("待办流程");
			break;
		case 4: // 表单登记
			uri = str;
			titleTv.setText("待办流程");
			break;
		case 5: // 流程详情
			uri = str;
			titleTv.setText("我的流程");
			break;
		case 6: // 工作流程
			uri = "weixin/flow/flow_main.jsp?";
			titleTv.setText("工作流程");
			break;
		}
		
		// 构造URL地址
		String urlStr = MethodUtil.readWebUrl(FlowWebviewActivity.this) + "/" + uri + "skey=" + MethodUtil.readSkey(FlowWebviewActivity.this);
		
		// A myActionId extra takes priority. Without it, the flow type code is sent with type
		// defaulting to 2, for example "&flowTypeCode=leave&type=2".
		if(flowType == 4) {						// 表单登记
			String myActionId = getIntent().getStringExtra("myActionId");
			if(myActionId != null) {
				urlStr = urlStr + "&myActionId=" + StrUtil.UrlEncode(myActionId);
			} else {
				String flowTypeCode = getIntent().getStringExtra("code");
				int type = getIntent().getIntExtra("type", 2);
				urlStr = urlStr + "&flowTypeCode=" + StrUtil.UrlEncode(flowTypeCode) + "&type=" + type;
			}
		} else if(flowType == 5) {					// 流程详情
			String flowId = getIntent().getStringExtra("flowId"); 
			// The flowId extra names the flow whose details are shown.
			urlStr = urlStr + "&flowId=" + StrUtil.UrlEncode(flowId);
		}
		
		return urlStr;
	}

	@Override
	public int getTopbarLayoutId() {
		return R.id.topbar_workflow;
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.activity_flow_webview;
	}

	@Override
	public int getWebViewLayoutId() {
		return R.id.wv;
	}
}
