/*
 * Applies a folder chosen in the goods list to the product being edited: it stores the picked id,
 * falls back to root (0) when the catalog lacks that record, updates the folder label and marks
 * modified.
 */
package com.PRIDATIA.SMPos;

import android.widget.TextView;

class FolderPickCallback extends Dialogs.DialogCallback{
	private final FolderPickClickListener ourView;
	
	FolderPickCallback(FolderPickClickListener parent){ ourView=parent; }
	
	@Override
	void onButton1(){
		try{
			ourView.pageFragment.getOuter().folderId=(Integer)primaryValue;
			Basket.ItemRecord ir=ourView.pageFragment.getOuter().catalog.findById(ourView.pageFragment.getOuter().folderId);
			if(ir==null) ourView.pageFragment.getOuter().folderId=0;
			((TextView)ourView.v.findViewById(R.id.di_infolder)).setText((ourView.pageFragment.getOuter().folderId==0?AppContext.getResourceString(R.string.di_rootfolder):ir.name));
			ourView.pageFragment.getOuter().modified=true;
		}catch(Exception e){}
	}
}
