package com.PRIDATIA.SMPos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Document type choice of the goods document being entered (key_doctype on the document
 * screen). Lists the doctypes names in ActionGate.CODE_TABLE order with the current type checked;
 * a tap stores that type code in the document header and closes the screen.
 */
final class DocParamsFragment extends Application.Screen {

	@Override
	final View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		ListView list = new ListView(inflater.getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return list;
	}

	@Override
	final void onViewCreated(View view, Bundle bundle) {
		try {
			final ListView list = (ListView) view;
			String[] names = getActivityResources().getStringArray(R.array.doctypes);
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
			list.setItemChecked(ActionGate.codeIndex(AppContext.printQueue.header.docType), true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
					try {
						byte code = ActionGate.codeAt(position);
						if (AppContext.printQueue.header.docType != code) {
							AppContext.printQueue.header.docType = code;
							AppContext.printQueue.dirty = true;
						}
						MainController.showMessage(AppContext.getResourceString(R.string.doc_typeshow) + " " + ActionGate.typeName(code));
					} catch (Exception e) {
						AppContext.logError(e);
					}
					unregister();
				}
			});
		} catch (Exception e) {
			AppContext.logError(e);
		}
		super.onViewCreated(view, bundle);
	}
}
