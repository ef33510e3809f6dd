/*
 * Makes a clickable text link that first offers its URL to a ProtocolDialog.LinkHandler, and falls
 * back to URLSpan's default opening only when the handler returns false.
 */
package com.PRIDATIA.SMPos;

import android.text.style.URLSpan;
import android.view.View;

final class LinkSpan extends URLSpan {

	ProtocolDialog.LinkHandler linkHandler;

	LinkSpan(String _url, ProtocolDialog.LinkHandler _linkHandler) {
		super(_url);
		linkHandler = _linkHandler;
	}

	@Override
	public void onClick(View widget) {
		try {
			if (linkHandler.handleLink(getURL()))
				return;
			super.onClick(widget);
		} catch (Exception e) {
			AppContext.logError(e);
		}
	}
}
