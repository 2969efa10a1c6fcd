/*
 * Adapts a two-level list of strings for an ExpandableListView. grouplist holds the group titles,
 * and childlist holds, at the same index, the titles of that group's children. Groups and children
 * both use the item_expand layout, and a null list yields zero counts instead of an exception.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;

import java.io.Serializable;
import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter {

    private List<String> grouplist;
    /**
     * childlist.get(g) must exist for every group index g, because getChildrenCount and
     * getChildView index it by group position.
     */
    private List<List<String>> childlist;
    private LayoutInflater mInflater;
    private Context context;
    public final class ViewHolder {
        public TextView flowTitleName;
    }

    public ExpandableAdapter(List<String> gl, List<List<String>> cl, Context c) {
        grouplist = gl;
        childlist = cl;
        context = c;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a boxed 0 when no child list was given.
        if(childlist==null){
            return 0;
        }
        return (Serializable) childlist.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if(childlist==null){
            return 0;
        }
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused and the holder is not
        // stored on the view.
        mInflater = LayoutInflater.from(context);
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.item_expand, null);
        holder.flowTitleName = (TextView) view.findViewById(R.id.start_flow_title);
        holder.flowTitleName.setText(childlist.get(groupPosition).get(childPosition));
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(childlist==null){
            return 0;
        }
        // The children of group g are counted from childlist.get(g), so a group with an empty
        // inner list shows no children.
        return childlist.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(grouplist==null){
            return 0;
        }
        return (Serializable) grouplist.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if(grouplist==null){
            return 0;
        }
        return grouplist.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        if(grouplist==null){
            return 0;
        }
        // Ids are plain positions, which matches hasStableIds reporting false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        mInflater = LayoutInflater.from(context);
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.item_expand, null);
        holder.flowTitleName = (TextView) view.findViewById(R.id.start_flow_title);
        holder.flowTitleName.setText(grouplist.get(groupPosition));
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child row is selectable, so child click listeners receive clicks.
        return true;
    }
}
