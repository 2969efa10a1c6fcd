/*
 * Fills a grid with six fixed IconModule menu entries each time its view is created. The layout is
 * inflated, the fragment-owned list is emptied and refilled with three literal titles and three
 * titles from string resources, and a new PublicAdapter binds that list to the GridView. The
 * entries differ only by their numeric first argument and title.
 */
package com.alvavel.oaclient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.IconModule;

import java.util.ArrayList;
import java.util.List;

public class AddFragment extends Fragment {
	private GridView gv_main;
	private PublicAdapter menuAdapter;
	private List<IconModule> menus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_xdd, container, false);
		gv_main=(GridView) view.findViewById(R.id.gv_main);
		// menus lives as long as the fragment instance, so each onCreateView call empties it before
		// adding the six entries below.
		if (menus == null) {
            menus = new ArrayList<IconModule>();
        }
		menus.clear();
		// One URL is reused for all six entries, so they all point to the same image.
		String url="http://203.0.113.23:8080/portal/images/team.png";
		IconModule module=new IconModule(9,"日程安排",url);
		menus.add(module);
		
		IconModule module2=new IconModule(10,"文件柜",url);
		menus.add(module2);
		
		IconModule module3=new IconModule(11,"定位签到",url);
		menus.add(module3);
		
		IconModule module4=new IconModule(1,getResources().getString(R.string.app_notice),url);
		menus.add(module4);		
		IconModule module5=new IconModule(2,getResources().getString(R.string.app_flow),url);
		menus.add(module5);
		IconModule module6=new IconModule(3,getResources().getString(R.string.app_daily),url);
		menus.add(module6);				
		// A new adapter is made on every view creation, wrapping the same refilled list.
		menuAdapter = new PublicAdapter(getActivity(), menus);
		gv_main.setAdapter(menuAdapter);
		
		return view;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
}
