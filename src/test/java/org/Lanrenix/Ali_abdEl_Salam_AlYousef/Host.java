package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves out, shared by the start and the tests:
 * it creates the app's services when they are started or bound, delivers their start intents
 * (also those sent by PendingIntents), hands bound connections the service's binder and stops
 * services that stop themselves. It gives MediaPlayer media info for any data source and mounts
 * external storage. None of the app's own logic lives here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Host extends ShadowContextImpl {
	/** Duration in ms that MediaPlayer reports for every data source. */
	public static final int MEDIA_DURATION = 60000;

	static class Record {
		Service service;
		boolean started;
		int lastStartId;
		final List<ServiceConnection> connections = new ArrayList<>();
	}

	private static final Map<String, Record> services = new LinkedHashMap<>();

	/**
	 * Ends the process between tests, as Android would: destroys the services still running and
	 * drops what the process kept in static fields. Each test calls it when it ends.
	 */
	public static void reset() {
		for (Record r : new ArrayList<>(services.values()))
			r.service.onDestroy();
		services.clear();
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylists", null);
		ReflectionHelpers.setStaticField(Podcast_1613943161_9ac844d53c_PlaylistManager.class, "sPlaylist", null);
	}

	/** Mounts external storage and gives MediaPlayer media info for any data source. */
	public static void install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		Record r = services.get(cls.getName());
		return r == null ? null : (T) r.service;
	}

	private static Record record(ComponentName component, Intent intent) {
		Record r = services.get(component.getClassName());
		if (r == null) {
			r = new Record();
			try {
				Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
				r.service = Robolectric.buildService(cls, intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(component.getClassName(), r);
		}
		return r;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		if (intent.getComponent() != null) {
			Record r = record(intent.getComponent(), intent);
			r.connections.add(conn);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					intent, intent.getComponent(), r.service.onBind(intent));
		}
		return super.bindService(intent, conn, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
		for (Record r : new ArrayList<>(services.values())) {
			if (r.connections.remove(conn))
				stopIfDone(r);
		}
	}

	private static void stopIfDone(Record r) {
		ShadowService shadow = Shadow.extract(r.service);
		if (shadow.isStoppedBySelf()) {
			int id = shadow.getStopSelfId();
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", 0);
			if (id == 0 || id >= r.lastStartId)
				r.started = false;
		}
		if (!r.started && r.connections.isEmpty()) {
			services.values().remove(r);
			r.service.onDestroy();
		}
	}

	/**
	 * Runs the main looper and delivers started services' intents until nothing is left to do.
	 */
	public static void idle() {
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent() == null)
					continue;
				Record r = record(intent.getComponent(), intent);
				r.started = true;
				r.service.onStartCommand(intent, 0, ++r.lastStartId);
				busy = true;
			}
			for (Record r : new ArrayList<>(services.values()))
				stopIfDone(r);
		}
	}

	/** Idles until the condition holds, letting background threads work, for at most ms. */
	public static void waitFor(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (true) {
				idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
