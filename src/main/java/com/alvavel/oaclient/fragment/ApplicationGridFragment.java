/*
 * Grid counterpart of the list-style menu fragment. onCreate takes the IconModule list from the
 * arguments, and onCreateView binds it through an AppMenuGridAdapter to the LineGridView in the
 * layout. The inner ItemClickListener passes the tapped entry to the MyAppModuleListItemClick set
 * by the host. This callback interface is declared separately from the one in ApplicationFragment,
 * so a host implements each one it uses.
 */
package com.alvavel.oaclient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.AppMenuGridAdapter;
import com.alvavel.oaclient.bean.IconModule;

import java.util.ArrayList;
import java.util.List;

public class ApplicationGridFragment extends Fragment{
	private AppMenuGridAdapter menuAdapter;
    private List<IconModule> menus;
    /**
     * Set this before the grid is tapped; onItemClick calls the listener with no null check.
     */
    public void setMyAppModuleListItemClick(MyAppModuleListItemClick p) {
        this.myAppModuleListItemClick = p;
    }
    private MyAppModuleListItemClick myAppModuleListItemClick;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myapplication_grid, container, false);
		if (menus == null) {
            menus = new ArrayList<IconModule>();
        }
		menuAdapter = new AppMenuGridAdapter(getActivity(), menus);		
		// The view with id gview is cast to LineGridView, so the layout must declare that class
		// there.
		LineGridView gridview = (LineGridView) view.findViewById(R.id.gview);		
		gridview.setAdapter(menuAdapter);
		gridview.setOnItemClickListener(new ItemClickListener());
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position is taken as an index into menus, the list the adapter was built on.
			myAppModuleListItemClick.ModuleListItem(menus.get(position));
		}
	}
	
	public interface MyAppModuleListItemClick {  
        /*** 
         * 应用模块中的列表被点击时回调 
         * @param module 应用模块内容 
         */  
        public void ModuleListItem(IconModule module);  
    } 
}
