/*
 * Keeps the application context in a static field once the Application's onCreate runs, so code
 * anywhere can reach the context and its resources without holding an Activity; before that, both
 * accessors return null.
 */
package codelab.library.global;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * 어플리케이션 수준 전역 객체(전역변수처럼 사용가능한 것)
 * The Application class extension.
 *
 *
 * 사용법
 *
 * 1. extends 해서 확장하여 사용하고,
 * 2. AndroidManifest.xml의 application 태그의 android:name에 확장한 클래스를 지정한다.
 */

public class GlobalApplication extends Application {

	/**
	 * 인스턴스 변수가 다른 데이터 영역에 있기 때문에 앱 고유 데이터, 리소스 등을 사용하기 위해 필요.
	 */
	protected static Context appContext = null;

	private static Boolean cachedFlag = null;


	private static final void logWrongUsage() {
		Log.w("codelab.library", "codelab.library.global.GlobalApplication: Wrong usage.");
	}


	public static Context getAppContext() {
		return appContext;
	}


	public static Resources getAppResources() {
		Resources resources = null;

		// Before onCreate has run there is no context, so the caller gets null and a log warning
		// instead of an exception.
		if (appContext == null) {
			logWrongUsage();
		} else {
			resources = appContext.getResources();
		}

		return resources;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		/** for singleton */
		appContext = null;
		appContext = getApplicationContext();
	}
}
