package com.vallelia.app.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service que fornece as views da lista do widget.
 */
public class WidgetService extends RemoteViewsService {

    @Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
    
		return new LoremViewsFactory(this.getApplicationContext(),intent);

	}
}
