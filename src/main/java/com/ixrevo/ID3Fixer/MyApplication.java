package com.ixrevo.ID3Fixer;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "", // will not be used
		formUri = "https://crashreports.example/acra-id3fixer/_design/acra-storage/_update/report", reportType = HttpSender.Type.JSON, httpMethod = HttpSender.Method.PUT, formUriBasicAuthLogin = "YOUR_LOGIN", // optional
		formUriBasicAuthPassword = "YOUR_PASSWORD", // optional
		mode = ReportingInteractionMode.SILENT)
public class MyApplication extends Application {

	/**
	 * Initialised in Application.onCreate so crash reports are captured before any activity
	 * starts; the annotation selects silent JSON reports sent by PUT.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
	}
}
