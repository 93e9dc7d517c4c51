/*
 * Only onBind is overridden; creation, start and stop keep the platform Service defaults.
 */
package com.ixnotec.speechanywhere;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that runs while a VuiForm is open: SessionImplementation.initVuiForm starts it
 * and close() stops it. It offers no binding.
 */
public class NSAService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
