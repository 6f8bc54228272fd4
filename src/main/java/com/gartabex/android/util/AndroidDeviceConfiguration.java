/*
 * Supplies the app's version name and version code to the configuration interface by looking them
 * up through GeneralUtil with the stored Context.
 */
package com.gartabex.android.util;

import android.content.Context;

import com.gartabex.configuration.DeviceConfiguration;

public class AndroidDeviceConfiguration implements DeviceConfiguration {

	private Context context;

	public AndroidDeviceConfiguration(Context context) {
		this.context = context;
	}

	@Override
	public String getVersionName() {
		return GeneralUtil.getAppVersionName(context);
	}

	@Override
	public int getVersionCode() {
		return GeneralUtil.getAppVersion(context);
	}

}
