/*
 * Shows a list of application menu entries passed in through the fragment arguments and reports
 * the tapped entry to a listener. onCreate reads the list from the arguments, and onCreateView
 * wraps it in an AppMenuAdapter. onListItemClick looks up the tapped row in that same list and
 * hands it to the MyAppModuleListItemClick set by the host.
 */
package com.alvavel.oaclient.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.AppMenuAdapter;
import com.alvavel.oaclient.bean.IconModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载我的应用菜单
 */
public class ApplicationFragment extends ListFragment {
	private AppMenuAdapter menuAdapter;
    private List<IconModule> menus;
    /**
     * Must be called before any row is tapped, since onListItemClick calls the listener without a
     * null check.
     */
    public void setMyAppModuleListItemClick(MyAppModuleListItemClick p) {
        this.myAppModuleListItemClick = p;
    }
    private MyAppModuleListItemClick myAppModuleListItemClick;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myapplication, container, false);
		if (menus == null) {
            menus = new ArrayList<IconModule>();
        }        
		menuAdapter = new AppMenuAdapter(getActivity(), menus);
		setListAdapter(menuAdapter);		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the arguments exist but hold nothing under application_ser_key, menus becomes null
		// and onCreateView replaces it with an empty list.
		Bundle bundle = getArguments();  
        if (bundle != null) {  
             ArrayList<IconModule> list = (ArrayList<IconModule>)bundle.getSerializable("application_ser_key");
             menus = list;
        }  
	}
	
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  	      
    }
	
	@Override  
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes menus directly, which holds because the adapter was built on this
        // list.
        myAppModuleListItemClick.ModuleListItem(menus.get(position));
        super.onListItemClick(l, v, position, id);  
    }
	
	public interface MyAppModuleListItemClick {  
        /*** 
         * 应用模块中的列表被点击时回调 
         * @param module 应用模块内容 
         */  
        public void ModuleListItem(IconModule module);  
    }  	
	
}
