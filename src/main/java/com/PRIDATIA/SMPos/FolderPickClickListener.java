/*
 * Opens the folder picker for the product editor: a click shows a goods list over a copy of the
 * catalog, titled with the page header, whose choice reaches FolderPickCallback, which writes back
 * through pageFragment and v.
 */
package com.PRIDATIA.SMPos;

import android.view.View;
import android.widget.TextView;

class FolderPickClickListener implements View.OnClickListener{
    final View v;
    final ProductEditFragment.DetailsPageFragment pageFragment;
    FolderPickClickListener(ProductEditFragment.DetailsPageFragment pageFragment_,View v_){
        pageFragment=pageFragment_;
        v=v_;
    }
    
    @Override
    public void onClick(View view){
        Basket three=pageFragment.getOuter().catalog.copy();
        GoodsListFragment f=new GoodsListFragment(three, ((TextView)pageFragment.getPageView().findViewById(R.id.header_txt)).getText().toString(), new FolderPickCallback(this));
        f.register();
    }
}
