/*
 * Both modes lead to openProtocol. A tapped child in the sent tree passes its folder path and file
 * name, while a tapped unsent row passes only the file name, which then resolves against the data
 * folder. openProtocol loads the file into a new CacheSyncer and either shows its error message or
 * opens a ProtInfoFragment titled for the mode. ProtocolGroupAdapter reads the folder tree once,
 * in its constructor, and serves every later call from those lists.
 */
package com.PRIDATIA.SMPos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists protocol files in one of two modes fixed at construction. With sent true it shows an
 * expandable list: each group is a folder under the data folder plus processedName, and its
 * children are that folder's files. With sent false it shows a flat list of .PRT and .PRTs files
 * from the data folder.
 */
public class ProtocolListFragment extends Application.Screen {
	boolean sent;
	//true - sent protocols grouped by folder, false - unsent PRT files in the data folder
	
	public ProtocolListFragment(boolean iStwsent) {sent = iStwsent;}

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.prot_processed, container, false);
    }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    		try {
    			// The go button removes this screen; the logo opens a ProtocolDialog with whatever
    			// header_txt shows at click time.
    			v.findViewById(R.id.header_btn_go).setOnClickListener(new OnClickListener() {
    				@Override public void onClick(View iStw) {
    					unregister();
    				}
    			});
    			v.findViewById(R.id.header_logo).setOnClickListener(new OnClickListener() {
    				@Override public void onClick(View iStw) {
    					try {
    						new ProtocolDialog(((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
    					} catch (Exception e) {Dialogs.showErrorFromException(e);}
    				}
    			});
    			
        		if (sent) {	
	    			// In this mode the header button opens the dialog on the processed-protocols
	    			// screen; in the flat mode below it opens the unprocessed one.
	    			v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
	    				@Override public void onClick(View v) {
	    					try {
	    						new ProtocolDialog(ProtocolDialog.Screen.MAIN_SERVICE_PROC, ((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
	    					} catch (Exception e) {Dialogs.showErrorFromException(e);}
	    				}
	    			});
	    			
	    			/* Expandable List */
	    		    ExpandableListView expandableListView = (ExpandableListView) v.findViewById(R.id.prot_explist);
	    		    
	    		    expandableListView.setVisibility(View.VISIBLE);
	    		    ProtocolGroupAdapter expandableListAdapter = new ProtocolGroupAdapter(getActivity().getApplicationContext());
	    		    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    		    Point size = new Point();
	    		    display.getSize(size);
	    		    int width = size.x;
	    		    // Places the group indicator in the rightmost 100 px, for example 980 to 1080
	    		    // on a 1080 px display, though getGroupView clears the indicator when it draws
	    		    // each group.
	    		    expandableListView.setIndicatorBounds(width - 100, width);
	    		    expandableListView.setAdapter(expandableListAdapter);
	    		    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	    		    
	    		     @Override
	    		     public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
	    		    	try {
	    		    		// getGroup returns the folder as a File, so toString yields its path,
	    		    		// which openProtocol uses as the parent directory of the child name.
	    		    		openProtocol(parent.getExpandableListAdapter().getGroup(groupPosition).toString(), 
	    		    				parent.getExpandableListAdapter().getChild(groupPosition, childPosition).toString());
	    		    	} catch (Exception e) {AppContext.logError(e);}
	    		    	// Returning false leaves the click unconsumed by this listener.
	    		    	return false;
	    		     }
	    		   });
        		} else {
        			v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
        				@Override public void onClick(View tmpView) {
        					try {
        						new ProtocolDialog(ProtocolDialog.Screen.MAIN_SERVICE_UNPROC, ((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
        					} catch (Exception e) {Dialogs.showErrorFromException(e);}
        				}
        			});
        			
        			/* List View */
        			((TextView)v.findViewById(R.id.header_txt)).setText(getActivity().getApplicationContext().getResources().getText(R.string.to_unsent_prot));
        		    ListView lv = (ListView) v.findViewById(R.id.prot_list);
	    		    lv.setVisibility(View.VISIBLE);
	    		    // Each matching name must start with 8 hex digits, which are decoded into the
	    		    // code given to StringUtils.toMillis. For example, "1A2B3C4D" gives 439041101.
	    		    // Digits above 7FFFFFFF, or a name that doesn't parse, throw here. The outer
	    		    // catch then logs it and the list gets no adapter.
	    		    final File[] arFiles = AppContext.getProfileSubdir(AppContext.dataFolderName).listFiles();
	    		    ArrayList<String> arList = new ArrayList<String>();
	    		    String sName;
	    		    // Only names ending in .PRT or .PRTs are listed; each row's text is the file
	    		    // name, a space, then the formatted date and time.
	    		    for (File fk:arFiles)
	    		    	if (fk.getName().endsWith(".PRT") || fk.getName().endsWith(".PRTs")) {
	    		    		sName = fk.getName();
	    		    		arList.add(sName + " " + StringUtils.formatDateTime(StringUtils.toMillis(Integer.valueOf(sName.substring(0, 8)
	    		    				,16).intValue())));
	    		    	}
	    		    // sort
	    		    Collections.sort(arList, Collections.reverseOrder());
	    		    // Rows appear in the reverse string order set just above. Because every row
	    		    // starts with eight hex digits, a name beginning 1A2B3C4D comes above one
	    		    // beginning 0F000000, so larger codes come first when the digits share the
	    		    // same letter case.
	    		    lv.setAdapter(new ArrayAdapter(getActivity(), R.layout.prot_unprocessed_item, arList));
	    		    
	    		    
	    		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		        @Override
	    		        public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
	    		            try {
	    		            	String sTmp = ((TextView)arg1).getText().toString();
	    		            	// Recovers the file name as the text before the first space, so
	    		            	// this works only for names without spaces.
	    		            	openProtocol(null, sTmp.substring(0, sTmp.indexOf(" ")));
	    		            } catch (Exception e) {AppContext.logError(e);}
	    		        }
	    		    });
        		}
    		} catch (final Exception e) {
    			AppContext.logError(e);
    		}
    		super.onViewCreated(v, savedInstanceState);
    }
    
    /**
     * Builds the path from the data folder when no group is given, otherwise from the group path,
     * and picks the title resource by the sent mode. A load error is shown as a message and no
     * screen opens; any exception is logged.
     */
    void openProtocol(String iStwGroupName, final String iStwName) {
    	try {
    		int iTitle;
			
			File fl;
			if (iStwGroupName == null)
				fl = new File(AppContext.getProfileSubdir(AppContext.dataFolderName), iStwName);
			else
				fl = new File(iStwGroupName, iStwName);
			//load the protocol; a non-null result is an error message
			final CacheSyncer cs = new CacheSyncer();
			final String errResult = cs.loadProtocol(fl);
			if (errResult != null) {
				Dialogs.showMessage(errResult);
				return;
			}
			if (sent) iTitle = R.string.to_sent_prot;
			else iTitle = R.string.to_unsent_prot;
			(new ProtInfoFragment(cs, iTitle, true)).register();
    	
    	} catch (Exception e) {AppContext.logError(e);}
    	return;
    }
    
    /**
     * Holds two parallel lists built once: groupFiles at index i is a folder, and childNames at
     * index i holds the names of the regular files inside it.
     */
    public class ProtocolGroupAdapter extends BaseExpandableListAdapter {

    	private Context context;
    	private ArrayList <File> groupFiles = new ArrayList <File>();
    	private ArrayList <ArrayList<String>> childNames = new ArrayList <ArrayList<String>> ();


    	public ProtocolGroupAdapter(Context context) {

    		// Any failure, such as an unreadable folder, is logged, and the lists keep whatever
    		// was added before it.
    		try {
    			this.context = context;

    			// Collect group folders
    			File folder = AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName);
    	        // The group root is the data folder name with processedName appended, resolved by
    	        // getProfileSubdir; only subdirectories become groups.
    	        File[] listOfFiles = folder.listFiles(); 
    	        for (File f:listOfFiles)
    	        	if (f.isDirectory()) groupFiles.add(f);

    	        // Sort groups in reverse order
    	        Collections.sort(groupFiles, Collections.reverseOrder());
    	        
    	        // Create child files list
    	        for (int i = 0; i<groupFiles.size(); ++i) { 
    	        	// Groups are already reverse sorted by File order, so each child list is built
    	        	// at the same position as its folder.
    	        	listOfFiles = groupFiles.get(i).listFiles();
    	        	ArrayList<String> cfiles = new ArrayList <String>();
    	        	for (File cldF:listOfFiles) { // in each group
    	        		// Subfolders inside a group are skipped; only regular files become
    	        		// children.
    	        		if (cldF.isFile())
    	        			cfiles.add(cldF.getName());
    	        	}
    	        	
    	        	// Sort child files in reverse order
    	        	Collections.sort(cfiles, Collections.reverseOrder());
    	        	childNames.add(cfiles); 
    	        }
    		} catch (Exception e) {AppContext.logError(e);}
    	}

    	@Override
    	public Object getChild(int groupPosition, int childPosition) {
    		return childNames.get(groupPosition).get(childPosition);
    	}

    	@Override
    	public long getChildId(int groupPosition, int childPosition) {
    	  return childPosition;
    	}

    	/**
    	 * Recycled child views are reused, and only their text and colour are reset.
    	 */
    	@Override
    	public View getChildView(int groupPosition, final int childPosition,
    	  boolean isLastChild, View convertView, ViewGroup parent) {
    		
    		try {
    			TextView textChild;
    			String childText;
    	  
    			if (convertView == null) {
    				LayoutInflater inflater = (LayoutInflater) this.context
	    	  			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	  		// Inflated without a parent, so the layout root's parameters are not applied
	    	  		// against the list.
	    	  		convertView = inflater.inflate(R.layout.prot_processed_child_item, null);
    			}
    	  
	    		textChild = (TextView) convertView
	    				.findViewById(R.id.prot_textChild);

	    		childText = childNames.get(groupPosition).get(childPosition);
	    		String sDescr = "";
	    		try {
	    			// Decodes the first eight hex digits of the name into the code for
	    			// StringUtils.toMillis; a short or non-hex name leaves the description empty,
	    			// and only the name is shown.
	    			sDescr = StringUtils.formatDateTime(StringUtils.toMillis(Integer.valueOf(childText.substring(0, 8),16).intValue()));
	    		} catch (Exception e) {}
	    		
	    		textChild.setText(childText + "  " + sDescr);
	    		
	    		
	    		// Text colour comes from the theme's color_text attribute, falling back to black.
	    		TypedArray array = getActivity().obtainStyledAttributes(new int[] {R.attr.color_text});
	    	    int iColorText = array.getColor(0, getActivityResources().getColor(R.color.black));
	    	    array.recycle();

	    	    textChild.setTextColor(iColorText);
	    	  
    		} catch (Exception e) {AppContext.logError(e);}
    		
    	  return convertView;
    	}

    	@Override
    	public int getChildrenCount(int groupPosition) {
    	  return childNames.get(groupPosition).size();
    	}

    	@Override
    	public Object getGroup(int groupPosition) {
    	  return groupFiles.get(groupPosition);
    	}

    	@Override
    	public int getGroupCount() {
    	  // Counts the child lists, not the folders, so if the constructor stopped early, folders
    	  // without a built child list are not shown.
    	  return childNames.size();
    	}

    	@Override
    	public long getGroupId(int groupPosition) {
    	  return groupPosition;
    	}

    	@Override
    	public View getGroupView(int groupPosition, boolean isExpanded,
    	  View convertView, ViewGroup parent) {
    		
    		try {
    			TextView textGroup;
    	        
    			if (convertView == null) {
    				LayoutInflater inflater = (LayoutInflater) this.context
    						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    				convertView = inflater.inflate(R.layout.prot_processed_group_item, null);
    			}

    			textGroup = (TextView) convertView
    					.findViewById(R.id.prot_textGroup);
    			// The group label is the prots_from string, a space, and the folder's own name.
    			textGroup.setText(getActivityResources().getString(R.string.prots_from) + " " + groupFiles.get(groupPosition).getName());
    			TypedArray array = getActivity().obtainStyledAttributes(new int[] {R.attr.color_text_shifted});
	    	    int iColorText = array.getColor(0, getActivityResources().getColor(R.color.black));
	    	    array.recycle();

	    	    textGroup.setTextColor(iColorText);

    			ExpandableListView mExpandableListView = (ExpandableListView) parent;
    			// Removes the default group indicator each time a group view is drawn.
    			mExpandableListView.setGroupIndicator(null);
    			
    		} catch (Exception e) {AppContext.logError(e);}
    		
    	  return convertView;
    	}

    	@Override
    	public boolean hasStableIds() {
    	  // Ids are positions, which stay stable because both lists are fixed after construction.
    	  return true;
    	}

    	@Override
    	public boolean isChildSelectable(int arg0, int arg1) {
    	  // Children must be selectable for the child click listener to receive taps.
    	  return true;
    	}
    }
}
