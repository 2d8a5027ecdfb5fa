// Stand-in for the T store ACPP licence client: no licence server here, so init always refuses.
package com.sktelecom.acpp;

import android.content.Context;
import android.view.Menu;

public class AcppClient {
	private static final AcppClient INSTANCE = new AcppClient();

	public static AcppClient instance() {
		return INSTANCE;
	}

	public void init(Context ctx, String productId, String key) throws ResourceException {
		throw new ResourceException("no licence server");
	}

	public void setMenuTrigger(Menu menu) {
	}
}
